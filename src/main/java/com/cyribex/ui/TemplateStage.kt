/*
 * Runs the template stage as three screens chosen by templateBuilderStep: the saved templates, the
 * draft's name and size, and the designer. The designer shows the draft's elements as boxes on a
 * canvas scaled to the screen width. Taps select a box, and drags report moves or resizes to the
 * ViewModel in label pixels. Two forms edit either the new-box drafts or the selected element. A
 * live preview renders the same draft through LabelRenderer. Both the canvas and the preview take
 * their dpi from designerDpi, so box positions and the rendered label share one pixel grid.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.cyribex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.cyribex.R
import com.cyribex.label.LabelRenderer
import com.cyribex.model.LabelTemplate
import com.cyribex.model.SaleItem
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import kotlin.math.roundToInt

/**
 * The TEMPLATE stage: the saved templates, then a template's name and size, then its designer,
 * following the ViewModel's templateBuilderStep.
 */
@Composable
fun TemplateStage(state: MainUiState, viewModel: MainViewModel) {
    // The when is exhaustive over TemplateBuilderStep, so adding a step will not compile until it
    // has a screen here.
    when (state.templateBuilderStep) {
        TemplateBuilderStep.LIST -> TemplateList(state, viewModel)
        TemplateBuilderStep.DETAILS -> TemplateDetails(state, viewModel)
        TemplateBuilderStep.DESIGN -> TemplateDesigner(state, viewModel)
    }
}

@Composable
private fun TemplateList(state: MainUiState, viewModel: MainViewModel) {
    StageColumn {
        Text(stringResource(R.string.title_templates), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.templates_tap_row_hint), style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::refreshTemplatesFromMenu, modifier = Modifier.testTag("refresh_templates")) {
                Text(stringResource(R.string.button_refresh_templates))
            }
            Button(onClick = viewModel::startNewTemplateFlow, modifier = Modifier.testTag("add_template")) {
                Text(stringResource(R.string.button_add_new_template))
            }
        }
        // The empty-list text is shown instead of rows, while the refresh and add buttons stay
        // available.
        if (state.templates.isEmpty()) {
            Text(stringResource(R.string.empty_templates))
        }
        // Only the template whose id equals selectedTemplateId is marked active.
        state.templates.forEach { template ->
            TemplateRow(template, active = template.id == state.selectedTemplateId, viewModel)
        }
    }
}

@Composable
private fun TemplateRow(template: LabelTemplate, active: Boolean, viewModel: MainViewModel) {
    // Tapping anywhere on the card selects the template, while the buttons inside handle their own
    // clicks. The separate Use button appears only on rows that are not active.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { viewModel.selectTemplate(template.id) }
            .testTag("template_row"),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(template.templateName, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The size is shown in millimetres. The count is the number of element boxes in
                // the template.
                Text(stringResource(R.string.template_size_format, template.labelWidthMm, template.labelHeightMm), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.template_boxes_count, template.elements.size), style = MaterialTheme.typography.bodySmall)
            }
            if (active) {
                Text(stringResource(R.string.active_template), color = MaterialTheme.colorScheme.primary)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { viewModel.editTemplateFlow(template.id) }) { Text(stringResource(R.string.button_edit)) }
                TextButton(onClick = { viewModel.previewTemplateFlow(template.id) }) { Text(stringResource(R.string.button_preview)) }
                TextButton(onClick = { viewModel.removeTemplate(template.id) }) { Text(stringResource(R.string.button_delete)) }
                if (!active) {
                    TextButton(onClick = { viewModel.selectTemplate(template.id) }) { Text(stringResource(R.string.button_use)) }
                }
            }
        }
    }
}

@Composable
private fun TemplateDetails(state: MainUiState, viewModel: MainViewModel) {
    StageColumn {
        Text(stringResource(R.string.title_template_details), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.template_step_1_hint), style = MaterialTheme.typography.bodySmall)
        // The name, width and height are kept as raw text in the state. Numbers are parsed later,
        // by the preview and the canvas sizing.
        FormTextField(state.editingTemplateName, viewModel::updateEditingTemplateName, stringResource(R.string.label_template_name), "template_name")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FormTextField(
                state.editingTemplateWidthMm, viewModel::updateEditingTemplateWidth, stringResource(R.string.label_label_width_mm),
                "template_width", Modifier.weight(1f), numeric = true,
            )
            FormTextField(
                state.editingTemplateHeightMm, viewModel::updateEditingTemplateHeight, stringResource(R.string.label_label_height_mm),
                "template_height", Modifier.weight(1f), numeric = true,
            )
        }
        Text(stringResource(R.string.template_size_sync_hint), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::openTemplateListFlow) { Text(stringResource(R.string.button_back)) }
            Button(onClick = viewModel::continueTemplateToDesigner, modifier = Modifier.testTag("next_designer")) {
                Text(stringResource(R.string.button_next_designer))
            }
        }
    }
}

@Composable
private fun TemplateDesigner(state: MainUiState, viewModel: MainViewModel) {
    StageColumn {
        Text(stringResource(R.string.title_template_designer), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.template_step_2_hint), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.template_drag_hint), style = MaterialTheme.typography.bodySmall)
        LabelCanvas(state, viewModel)
        HorizontalDivider()
        AddBoxForm(state, viewModel)
        HorizontalDivider()
        // The selected-box panel appears only when selectedEditingElementId matches an element in
        // the draft. A null id or one that no longer exists shows nothing.
        state.editingTemplateElements.firstOrNull { it.id == state.selectedEditingElementId }?.let { selected ->
            SelectedBox(selected, state.availableBindingKeys, viewModel)
            HorizontalDivider()
        }
        // The preview sits below the forms and reflects every draft change as soon as it reaches
        // the state.
        TemplatePreview(state)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::backToTemplateDetails) { Text(stringResource(R.string.button_back)) }
            Button(onClick = viewModel::saveEditingTemplate, modifier = Modifier.testTag("save_template")) {
                Text(stringResource(R.string.button_save_template))
            }
        }
    }
}

/**
 * The label at the width of the screen, its boxes at the same scale. Box coordinates are label
 * pixels, so screen pixels are divided by the scale before they reach the ViewModel.
 */
@Composable
private fun LabelCanvas(state: MainUiState, viewModel: MainViewModel) {
    // The label's size in pixels comes from labelSizePx, which falls back to defaults when the
    // typed size is not a number.
    val (labelWidth, labelHeight) = labelSizePx(state)
    val density = LocalDensity.current
    // The scale is the available width in screen pixels divided by the label width. For example,
    // in a 1080 px column a 320 px label gives a scale of 3.375, so a 240 px label height draws as
    // 810 px.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Screen pixels per label pixel.
        val scale = constraints.maxWidth.toFloat() / labelWidth
        // The size is converted from pixels to dp through the density, so the canvas is exactly
        // labelWidth*scale screen pixels wide and fills the row.
        Box(
            Modifier
                .size(with(density) { (labelWidth * scale).toDp() }, with(density) { (labelHeight * scale).toDp() })
                .background(Color.White)
                .border(1.dp, MaterialTheme.colorScheme.outline)
                .testTag("label_canvas"),
        ) {
            // Boxes are drawn in list order, so a later element lies on top of an earlier one. The
            // index only names the test tags.
            state.editingTemplateElements.forEachIndexed { index, element ->
                DesignerBox(element, index, selected = element.id == state.selectedEditingElementId, scale, viewModel)
            }
        }
    }
}

@Composable
private fun DesignerBox(element: TemplateElement, index: Int, selected: Boolean, scale: Float, viewModel: MainViewModel) {
    val density = LocalDensity.current
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Box(
        Modifier
            .offset { IntOffset((element.x * scale).roundToInt(), (element.y * scale).roundToInt()) }
            .size(with(density) { (element.width * scale).toDp() }, with(density) { (element.height * scale).toDp() })
            .border(if (selected) 2.dp else 1.dp, color)
            .pointerInput(element.id) { detectTapGestures { viewModel.selectEditingElement(element.id) } }
            .pointerInput(element.id, scale) {
                detectLabelDrag(scale) { dx, dy -> viewModel.moveEditingElement(element.id, dx, dy) }
            }
            .testTag("designer_box_$index"),
    ) {
        // Hidden elements keep their box but get a grey caption. The caption stays on one line and
        // is cut with an ellipsis.
        Text(
            boxCaption(element),
            color = if (element.visible) Color.Black else Color.Gray,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(2.dp),
        )
        // The resize handle is a 12 dp square in the box's bottom-right corner. Its own drag
        // detector sends deltas to resizeEditingElement, while drags on the rest of the box go to
        // moveEditingElement.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(12.dp)
                .background(color)
                .pointerInput(element.id, scale) {
                    detectLabelDrag(scale) { dx, dy -> viewModel.resizeEditingElement(element.id, dx, dy) }
                }
                .testTag("designer_handle_$index"),
        )
    }
}

/**
 * Reports a drag in whole label pixels; the fraction left over is carried into the next move.
 */
private suspend fun PointerInputScope.detectLabelDrag(scale: Float, onDelta: (Int, Int) -> Unit) {
    // These accumulators hold the fractional label pixels not yet reported. Resetting them at each
    // drag start stops one drag's remainder from shifting the next one.
    var restX = 0f
    var restY = 0f
    detectDragGestures(onDragStart = { restX = 0f; restY = 0f }) { change, drag ->
        change.consume()
        // Screen pixels become label pixels. At scale 3, a 5 px move gives restX 1.667.
        restX += drag.x / scale
        restY += drag.y / scale
        // toInt truncates toward zero, so 1.667 reports 1 and keeps 0.667. A later 2 px move adds
        // 0.667 to make 1.333, which reports 1 again. A negative move of -1.667 reports -1 and
        // keeps -0.667, so both directions carry the same way.
        val dx = restX.toInt()
        val dy = restY.toInt()
        restX -= dx
        restY -= dy
        // onDelta is called on every drag event, including with 0 and 0 when the move was less
        // than a label pixel.
        onDelta(dx, dy)
    }
}

@Composable
private fun boxCaption(element: TemplateElement): String {
    // A bound element is named by its binding's label. Otherwise it uses its static text, and with
    // neither it uses the unbound label. This is why a box with an empty binding but static text
    // shows that text.
    val name = element.binding?.let { bindingLabel(it) } ?: element.staticText ?: bindingLabel(null)
    // Barcode elements get their name wrapped in element_barcode_suffix, so they can be told apart
    // from text boxes on the canvas.
    return if (element.type == TemplateElementType.BARCODE) stringResource(R.string.element_barcode_suffix, name) else name
}

@Composable
private fun AddBoxForm(state: MainUiState, viewModel: MainViewModel) {
    SectionTitle(stringResource(R.string.title_add_element_box))
    // The enum dropdowns in both forms show the constant names exactly as they are.
    DropdownField(
        state.elementTypeDraft.name, TemplateElementType.entries, { it.name }, viewModel::updateElementType,
        "new_box_type", stringResource(R.string.dropdown_element_type),
    )
    // The binding options come from availableBindingKeys and are shown through bindingLabel. The
    // current value is shown the same way.
    DropdownField(
        bindingLabel(state.elementBindingDraft), state.availableBindingKeys, { bindingLabel(it) }, viewModel::updateElementBinding,
        "new_box_binding", stringResource(R.string.dropdown_binding),
    )
    FormTextField(state.elementStaticTextDraft, viewModel::updateElementStaticText, stringResource(R.string.label_static_text), "new_box_static_text")
    DropdownField(
        state.elementStaticTextPositionDraft.name, TemplateStaticTextPosition.entries, { it.name }, viewModel::updateElementStaticTextPosition,
        "new_box_static_position", stringResource(R.string.dropdown_static_text_position),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The X, Y, width and height drafts are text typed in label pixels, the same units the
        // canvas and the coordinates line use.
        NumberField(state.elementXDraft, viewModel::updateElementX, R.string.label_element_x, "new_box_x")
        NumberField(state.elementYDraft, viewModel::updateElementY, R.string.label_element_y, "new_box_y")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        NumberField(state.elementWidthDraft, viewModel::updateElementWidth, R.string.label_element_width, "new_box_width")
        NumberField(state.elementHeightDraft, viewModel::updateElementHeight, R.string.label_element_height, "new_box_height")
    }
    FormTextField(
        state.elementFontSizeDraft, viewModel::updateElementFontSize, stringResource(R.string.dropdown_font_size),
        "new_box_font_size", numeric = true,
    )
    CheckRow(stringResource(R.string.label_bold), state.elementBoldDraft, viewModel::updateElementBold, "new_box_bold")
    DropdownField(
        state.elementAlignDraft.name, TemplateTextAlign.entries, { it.name }, viewModel::updateElementAlign,
        "new_box_align", stringResource(R.string.dropdown_align),
    )
    DropdownField(
        state.elementBarcodeTypeDraft.name, TemplateBarcodeType.entries, { it.name }, viewModel::updateElementBarcodeType,
        "new_box_barcode_type", stringResource(R.string.dropdown_barcode_type),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The single-box button builds one element from the drafts above. The other button is a
        // separate action for adding a box per sale-item field.
        Button(onClick = viewModel::addElementToEditingTemplate, modifier = Modifier.testTag("add_box")) {
            Text(stringResource(R.string.button_add_box))
        }
        OutlinedButton(onClick = viewModel::addBoxesForAllSaleItemFields, modifier = Modifier.testTag("add_all_boxes")) {
            Text(stringResource(R.string.button_add_all_field_boxes))
        }
    }
}

@Composable
private fun SelectedBox(element: TemplateElement, bindingKeys: List<String>, viewModel: MainViewModel) {
    SectionTitle(stringResource(R.string.title_selected_box))
    // The coordinates are label pixels, the same values the canvas multiplies by scale.
    Text(stringResource(R.string.selected_box_coordinates, element.x, element.y, element.width, element.height))
    DropdownField(
        element.type.name, TemplateElementType.entries, { it.name }, viewModel::updateSelectedElementType,
        "selected_box_type", stringResource(R.string.dropdown_element_type),
    )
    // Changes here apply directly to the selected element, unlike the drafts in AddBoxForm.
    DropdownField(
        bindingLabel(element.binding), bindingKeys, { bindingLabel(it) }, viewModel::updateSelectedElementBinding,
        "selected_box_binding", stringResource(R.string.dropdown_binding),
    )
    FormTextField(
        element.staticText.orEmpty(), viewModel::updateSelectedElementStaticText, stringResource(R.string.label_static_text),
        "selected_box_static_text",
    )
    DropdownField(
        element.staticTextPosition.name, TemplateStaticTextPosition.entries, { it.name }, viewModel::updateSelectedElementStaticTextPosition,
        "selected_box_static_position", stringResource(R.string.dropdown_static_text_position),
    )
    // The ViewModel ignores text that is no number, so the field keeps what is typed itself.
    var fontSize by remember(element.id) { mutableStateOf(element.fontSize.toString()) }
    // The remembered text is keyed on element.id, so selecting another box reloads it from that
    // element's fontSize. Each edit updates the local text first and then forwards it.
    FormTextField(
        fontSize, { fontSize = it; viewModel.updateSelectedElementFontSize(it) }, stringResource(R.string.dropdown_font_size),
        "selected_box_font_size", numeric = true,
    )
    CheckRow(stringResource(R.string.label_bold), element.bold, viewModel::updateSelectedElementBold, "selected_box_bold")
    DropdownField(
        element.align.name, TemplateTextAlign.entries, { it.name }, viewModel::updateSelectedElementAlign,
        "selected_box_align", stringResource(R.string.dropdown_align),
    )
    DropdownField(
        element.barcodeType.name, TemplateBarcodeType.entries, { it.name }, viewModel::updateSelectedElementBarcodeType,
        "selected_box_barcode_type", stringResource(R.string.dropdown_barcode_type),
    )
    // An element turned invisible stays on the canvas with a grey caption, so it can still be
    // selected and edited.
    CheckRow(stringResource(R.string.label_visible), element.visible, viewModel::updateSelectedElementVisibility, "selected_box_visible")
    // The remove button acts on the selected element and takes no id.
    OutlinedButton(onClick = viewModel::removeSelectedEditingElement, modifier = Modifier.testTag("remove_box")) {
        Text(stringResource(R.string.button_remove_box))
    }
}

/**
 * A numeric field for half a row.
 */
@Composable
private fun RowScope.NumberField(value: String, onValueChange: (String) -> Unit, labelRes: Int, tag: String) {
    // The weight of 1 gives each of a Row's two NumberFields half its width.
    FormTextField(value, onValueChange, stringResource(labelRes), tag, Modifier.weight(1f), numeric = true)
}

/**
 * The template being edited, rendered as it prints with a sample item made of the demo_* values.
 */
@Composable
private fun TemplatePreview(state: MainUiState) {
    SectionTitle(stringResource(R.string.preview_item_title))
    // A size that is not a whole number parses to null, and that leads to the unavailable text
    // below.
    val widthMm = state.editingTemplateWidthMm.toIntOrNull()
    val heightMm = state.editingTemplateHeightMm.toIntOrNull()
    val item = demoSaleItem()
    val storeLabel = stringResource(R.string.demo_store_label)
    val dpi = designerDpi(state)
    // remember compares its keys by equality, so the label is re-rendered only when the size, the
    // elements, the sample item, the store label or the dpi changes.
    val preview = remember(widthMm, heightMm, state.editingTemplateElements, item, storeLabel, dpi) {
        // A missing, zero or negative width or height gives no preview, so the renderer is never
        // asked to draw an empty label.
        if (widthMm == null || heightMm == null || widthMm <= 0 || heightMm <= 0) {
            null
        } else {
            // A LabelTemplate is built from the draft fields only for rendering. Nothing here
            // stores it.
            val template = LabelTemplate(templateName = state.editingTemplateName, labelWidthMm = widthMm, labelHeightMm = heightMm, elements = state.editingTemplateElements)
            // runCatching turns any exception from the renderer into null, which shows the
            // unavailable text instead of failing the screen.
            runCatching { LabelRenderer.render(template, item, storeLabel, dpi).asImageBitmap() }.getOrNull()
        }
    }
    if (preview == null) {
        Text(stringResource(R.string.preview_unavailable))
    } else {
        // The bitmap's own width and height set the aspect ratio, so the preview keeps the label's
        // proportions at full width.
        Image(
            bitmap = preview,
            contentDescription = stringResource(R.string.content_desc_template_preview),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(preview.width.toFloat() / preview.height)
                .border(1.dp, MaterialTheme.colorScheme.outline),
        )
    }
}

/**
 * The sample item uses fixed numbers and ids with strings from the demo_* resources. It has no
 * group id and no raw fields, so only the named fields can fill bound boxes.
 */
@Composable
private fun demoSaleItem(): SaleItem = SaleItem(
    saleItemId = 1,
    saleItemBarcode = "1234567890128",
    saleItemInventoryId = "1001",
    saleItemName = stringResource(R.string.demo_product_name),
    saleItemCashRegisterName = stringResource(R.string.demo_register_name),
    saleItemType = stringResource(R.string.demo_item_type),
    saleItemSellPrice = 12.5,
    saleItemStatus = stringResource(R.string.demo_status_active),
    saleItemComment = stringResource(R.string.demo_comment),
    saleItemGroupName = stringResource(R.string.demo_group_name),
    saleItemGroupId = null,
    rawFields = emptyMap(),
)

/** The dpi the ViewModel's labelBounds uses: the active printer's, else the draft's, else 203. */
private fun designerDpi(state: MainUiState): Int =
    (state.printers.firstOrNull { it.id == state.selectedPrinterId } ?: state.printers.firstOrNull())?.dpi
        ?: state.printerDpiDraft.toIntOrNull() ?: 203

/** The label's size in pixels, as the ViewModel clamps boxes to it. */
private fun labelSizePx(state: MainUiState): Pair<Int, Int> {
    // The canvas uses the same dpi as the preview, so box pixels line up with the rendered label.
    val dpi = designerDpi(state)
    // A width that is not a number falls back to 40 mm, and the height below falls back to 30 mm.
    // Any result under 64 px becomes 64, so the canvas scale never divides by zero or a tiny
    // width.
    val width = LabelRenderer.mmToPx(state.editingTemplateWidthMm.toIntOrNull() ?: 40, dpi).coerceAtLeast(64)
    val height = LabelRenderer.mmToPx(state.editingTemplateHeightMm.toIntOrNull() ?: 30, dpi).coerceAtLeast(64)
    // The first value is the width and the second the height, which is the order LabelCanvas
    // destructures them in.
    return width to height
}
