/*
 * Builds the sale-items stage as one scrolling column, from top to bottom: search, paged results,
 * selection, the optional label preview, and printing. Every value is read from MainUiState, and
 * every action goes to MainViewModel. The only state these composables hold is the results page,
 * which is kept locally. SearchControls fills the search inputs that searchSaleItems uses to
 * produce state.saleItems. SaleItemRow draws both the result rows and the selected rows that are
 * not among the results, so no item gets a row in both lists.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.cyribex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.cyribex.R
import com.cyribex.model.SaleItem
import com.cyribex.model.SetupStage

/**
 * The SALE_ITEMS stage, where printing also lives: search, the found items page by page, the
 * selected items with their copies, the operation lists to load from, and the print run.
 */
@Composable
fun SaleItemsStage(state: MainUiState, viewModel: MainViewModel) {
    // The call order here is the on-screen order. StageColumn spaces the children and scrolls them
    // when they are taller than the screen.
    StageColumn {
        SearchControls(state, viewModel)
        SearchResults(state, viewModel)
        HorizontalDivider()
        Selection(state, viewModel)
        // The preview is shown only while the state holds a bitmap. remember is keyed on that
        // bitmap, so the ImageBitmap conversion runs once per new preview rather than on every
        // recomposition.
        state.previewBitmap?.let { bitmap ->
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            // The aspect ratio comes from the bitmap itself, so the image keeps its proportions at
            // full width. For example, a 400×200 bitmap gives a ratio of 2 and is drawn half as
            // high as it is wide.
            Image(
                image,
                contentDescription = stringResource(R.string.content_desc_label_preview),
                modifier = Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height),
            )
        }
        HorizontalDivider()
        PrintControls(state, viewModel)
    }
}

@Composable
private fun SearchControls(state: MainUiState, viewModel: MainViewModel) {
    // The hint is shown only until the first search has been submitted.
    if (!state.hasSubmittedSaleItemsSearch) {
        Text(stringResource(R.string.hint_search_sale_items), style = MaterialTheme.typography.bodySmall)
    }
    // Each keystroke is passed to updateSaleItemsSearch. The search itself runs only from the
    // keyboard's search action or from the Search button below.
    OutlinedTextField(
        value = state.saleItemsSearch,
        onValueChange = viewModel::updateSaleItemsSearch,
        label = { Text(stringResource(R.string.label_search_sale_item_name)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { viewModel.searchSaleItems() }),
        modifier = Modifier.fillMaxWidth().testTag("sale_items_search"),
    )
    // The field and sort options are plain strings, so the identity lambda shows each option
    // exactly as it is.
    DropdownField(
        state.saleItemsSearchField, state.saleItemsSearchFields, { it }, viewModel::updateSaleItemsSearchField,
        "search_field", stringResource(R.string.label_search_sale_items),
    )
    DropdownField(
        state.saleItemsSort, state.saleItemsSortFields, { it }, viewModel::updateSaleItemsSort,
        "sort_field", stringResource(R.string.dropdown_sort_by),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One button both toggles the direction and shows the current direction as its label.
        OutlinedButton(onClick = viewModel::toggleSaleItemsSortDirection, modifier = Modifier.testTag("sort_direction")) {
            Text(stringResource(if (state.saleItemsAscending) R.string.label_order_asc else R.string.label_order_desc))
        }
        Button(onClick = viewModel::searchSaleItems, modifier = Modifier.testTag("search_sale_items")) {
            Text(stringResource(R.string.button_search))
        }
    }
}

/**
 * The found items, saleItemsPageSize at a time; the page resets with every new result.
 */
@Composable
private fun SearchResults(state: MainUiState, viewModel: MainViewModel) {
    // With no results, nothing from this section is drawn, not even the paging buttons.
    if (state.saleItems.isEmpty()) return
    val pageSize = state.saleItemsPageSize
    // The page number lives only in this composable, not in MainUiState.
    var page by remember(state.saleItems) { mutableIntStateOf(0) }
    // This is the index of the page's first item in saleItems. For example, with pageSize 20, page
    // 2 starts at index 40.
    val first = page * pageSize
    // drop and take never go out of range. With 45 results and pageSize 20, page 2 yields items 40
    // to 44, which is 5 items.
    val pageItems = state.saleItems.drop(first).take(pageSize)
    // The range is one-based and ends at the last item actually shown. In the example above it
    // reads 41 to 45, followed by totalSaleItems.
    Text(
        stringResource(R.string.label_showing_results, first + 1, first + pageItems.size, state.totalSaleItems),
        modifier = Modifier.testTag("showing_results"),
    )
    pageItems.forEach { item -> SaleItemRow(item, state, viewModel) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Previous is disabled on the first page, so page never goes below 0.
        OutlinedButton(onClick = { page-- }, enabled = page > 0, modifier = Modifier.testTag("sale_items_previous")) {
            Text(stringResource(R.string.button_previous))
        }
        // Next stays enabled only while items remain beyond this page. With 45 items and pageSize
        // 20, page 1 gives 20+20=40<45 (enabled), and page 2 gives 40+20=60 (disabled).
        OutlinedButton(
            onClick = { page++ },
            enabled = first + pageSize < state.saleItems.size,
            modifier = Modifier.testTag("sale_items_next"),
        ) {
            Text(stringResource(R.string.button_next))
        }
    }
}

/**
 * The selection's count and controls, the operation lists that fill it, and the selected items the
 * results don't show (a search result is dropped once something is selected, and an operation's
 * items are selected without being listed).
 */
@Composable
private fun Selection(state: MainUiState, viewModel: MainViewModel) {
    // visibleIds covers every found item, not just the current page. Select-all and the list of
    // unlisted selections below both work on the whole result.
    val visibleIds = state.saleItems.map { it.saleItemId }
    // The isNotEmpty guard is needed because containsAll of an empty list is always true.
    val allVisibleSelected = visibleIds.isNotEmpty() && state.selectedSaleItemIds.containsAll(visibleIds)
    Text(stringResource(R.string.label_selected_count, state.selectedSaleItemIds.size), modifier = Modifier.testTag("selected_count"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no results, the button clears the whole selection. Otherwise it toggles selection
        // of all results. It is disabled only when there is nothing to select and nothing to
        // clear.
        OutlinedButton(
            onClick = if (visibleIds.isEmpty()) viewModel::clearSaleItemSelection else viewModel::toggleSelectAllVisibleSaleItems,
            enabled = visibleIds.isNotEmpty() || state.selectedSaleItemIds.isNotEmpty(),
            modifier = Modifier.testTag("select_all"),
        ) {
            // The label reads Deselect all when the button would clear (no results) or when every
            // result is already selected.
            val all = visibleIds.isEmpty() || allVisibleSelected
            Text(stringResource(if (all) R.string.button_deselect_all else R.string.button_select_all))
        }
        // The operation lists are separate stages. This button and the next only switch the stage.
        OutlinedButton(onClick = { viewModel.openStage(SetupStage.LOAD_FROM_SALES) }, modifier = Modifier.testTag("load_from_sales")) {
            Text(stringResource(R.string.stage_load_from_sales))
        }
        OutlinedButton(onClick = { viewModel.openStage(SetupStage.LOAD_FROM_DELIVERIES) }, modifier = Modifier.testTag("load_from_deliveries")) {
            Text(stringResource(R.string.stage_load_from_deliveries))
        }
    }
    // These are the selected items that have no row among the results, drawn in the map's value
    // order.
    state.selectedSaleItemsById.values
        .filter { it.saleItemId !in visibleIds }
        .forEach { item -> SaleItemRow(item, state, viewModel) }
}

@Composable
private fun SaleItemRow(item: SaleItem, state: MainUiState, viewModel: MainViewModel) {
    val id = item.saleItemId
    val selected = id in state.selectedSaleItemIds
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().testTag("sale_item_$id")) {
        // The checkbox ignores the new checked value and toggles by id, so the view model decides
        // the result.
        Checkbox(checked = selected, onCheckedChange = { viewModel.toggleSaleItemSelection(id) }, modifier = Modifier.testTag("select_$id"))
        // A missing barcode prints as an empty string in the formatted line. The weight lets the
        // text take the width the controls leave.
        Text(
            stringResource(R.string.sale_item_line_format, item.saleItemName, item.saleItemBarcode.orEmpty(), item.saleItemSellPrice),
            modifier = Modifier.weight(1f),
        )
        // The copy stepper appears only for selected items.
        if (selected) {
            IconButton(onClick = { viewModel.decreaseSaleItemCopies(id) }, modifier = Modifier.testTag("copies_minus_$id")) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
            }
            // A selected item with no entry in saleItemCopies shows 1.
            Text((state.saleItemCopies[id] ?: 1).toString(), modifier = Modifier.testTag("copies_$id"))
            IconButton(onClick = { viewModel.increaseSaleItemCopies(id) }, modifier = Modifier.testTag("copies_plus_$id")) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
            }
        }
        // The view model previews only the items of the search results.
        if (state.saleItems.any { it.saleItemId == id }) {
            TextButton(onClick = { viewModel.generatePreviewForSaleItem(id) }, modifier = Modifier.testTag("preview_$id")) {
                Text(stringResource(R.string.button_preview))
            }
        }
    }
}

@Composable
private fun PrintControls(state: MainUiState, viewModel: MainViewModel) {
    // Printing starts only when validateSelectedItemsForPrint returns true. The button is disabled
    // during a run, so it cannot start a second one.
    Button(
        onClick = { if (viewModel.validateSelectedItemsForPrint()) viewModel.printSelectedItems() },
        enabled = !state.isPrinting,
        modifier = Modifier.testTag("print_selected"),
    ) {
        Text(stringResource(R.string.button_print_selected))
    }
    // The count, the progress bar and the cancel button are shown only while a print run is
    // active.
    if (state.isPrinting) {
        Text(
            stringResource(R.string.label_print_progress, state.printProgressCompleted, state.printProgressTotal),
            modifier = Modifier.testTag("print_progress"),
        )
        // coerceAtLeast(1) keeps the divisor above zero, so a total of 0 shows an empty bar. For
        // example, 3 of 12 completed gives 0.25.
        LinearProgressIndicator(
            progress = { state.printProgressCompleted.toFloat() / state.printProgressTotal.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(onClick = viewModel::cancelPrinting, modifier = Modifier.testTag("cancel_printing")) {
            Text(stringResource(R.string.button_cancel))
        }
    }
}
