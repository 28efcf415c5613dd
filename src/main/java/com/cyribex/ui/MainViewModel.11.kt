package com.cyribex.ui

import androidx.lifecycle.ViewModel
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    fun addElementToEditingTemplate() {
        if (!_uiState.value.workflowState.canOpenTemplateEditor) {
            _uiState.update { it.copy(errorMessage = "Add and test a printer first") }
            return
        }
        val state = _uiState.value
        // Without explicit drafts, new elements are placed in a two-column grid.
        val defaultX = 8 + ((state.editingTemplateElements.size % 2) * 160)
        // With no drafts, the fourth element (size 3) lands at x = 8 + 1*160 = 168 and y = 8 +
        // 1*42 = 50.
        val defaultY = 8 + ((state.editingTemplateElements.size / 2) * 42)
        val x = state.elementXDraft.toIntOrNull() ?: defaultX
        val y = state.elementYDraft.toIntOrNull() ?: defaultY
        val width = state.elementWidthDraft.toIntOrNull() ?: 150
        val height = state.elementHeightDraft.toIntOrNull() ?: 32
        val fontSize = state.elementFontSizeDraft.toIntOrNull() ?: 14
        // Only width and height are checked here; x and y pass to clampElementToLabel as they are,
        // and unparseable drafts use the defaults instead of failing.
        if (width <= 0 || height <= 0) {
            _uiState.update { it.copy(errorMessage = "Element x/y/width/height must be valid positive numbers") }
            return
        }
        val bindingValue = normalizeBindingDraft(state.elementBindingDraft)
        val resolvedType = inferElementTypeFromBinding(bindingValue)
        val newElement = clampElementToLabel(TemplateElement(
            type = resolvedType,
            x = x,
            y = y,
            width = width,
            height = height,
            fontSize = maxOf(8, fontSize),
            bold = state.elementBoldDraft,
            align = state.elementAlignDraft,
            binding = bindingValue,
            staticText = state.elementStaticTextDraft.trim().takeIf { it.isNotBlank() },
            staticTextPosition = state.elementStaticTextPositionDraft,
            barcodeType = state.elementBarcodeTypeDraft
        ), state)
        // availableBindingKeys is recomputed from the already-updated state so that it covers the
        // new element.
        _uiState.update {
            it.copy(
                editingTemplateElements = it.editingTemplateElements + newElement,
                selectedEditingElementId = newElement.id,
                statusMessage = "Element added",
                errorMessage = null
            ).let { updated -> updated.copy(availableBindingKeys = availableBindingKeysFor(updated)) }
        }
    }

    fun addBoxesForAllSaleItemFields() {
        if (!_uiState.value.workflowState.canOpenTemplateEditor) {
            _uiState.update { it.copy(errorMessage = "Add and test a printer first") }
            return
        }
        val state = _uiState.value
        // Elements without a binding are ignored, and fields already bound are skipped, so running
        // this again adds no duplicate boxes.
        val existingBindings = state.editingTemplateElements.mapNotNull { it.binding }.toSet()
        val fieldsToAdd = state.availableSaleItemFields.filterNot { existingBindings.contains(it) }
        if (fieldsToAdd.isEmpty()) {
            _uiState.update { it.copy(statusMessage = "All sale-item fields are already present in the template") }
            return
        }

        // Only the first component of labelBounds, the width, is used.
        val (labelWidthPx) = labelBounds(state)
        // For example, a 400 px label gives 184 px boxes, with columns at x = 8 and x = 200.
        val boxWidth = (labelWidthPx / 2) - 16
        val boxHeight = 32
        // Boxes fill the label in two columns, row by row.
        val stagedElements = fieldsToAdd.mapIndexed { index, binding ->
            val column = index % 2
            // Rows are 40 px apart (32 high plus 8 gap), so index 4 starts at y = 88.
            val row = index / 2
            val resolvedType = inferElementTypeFromBinding(binding)
            clampElementToLabel(
                TemplateElement(
                    type = resolvedType,
                    x = 8 + (column * (boxWidth + 8)),
                    y = 8 + (row * (boxHeight + 8)),
                    width = boxWidth.coerceAtLeast(90),
                    height = boxHeight,
                    fontSize = 14,
                    bold = binding == "SaleItemName" || binding == "SaleItemSellPrice",
                    binding = binding
                ),
                state
            )
        }
        _uiState.update {
            it.copy(
                editingTemplateElements = it.editingTemplateElements + stagedElements,
                selectedEditingElementId = stagedElements.lastOrNull()?.id ?: it.selectedEditingElementId,
                statusMessage = "Added ${stagedElements.size} field boxes",
                errorMessage = null
            ).let { updated -> updated.copy(availableBindingKeys = availableBindingKeysFor(updated)) }
        }
    }

    fun removeElementFromEditingTemplate(elementId: String) {
        _uiState.update {
            val updated = it.editingTemplateElements.filterNot { it.id == elementId }
            it.copy(
                editingTemplateElements = updated,
                selectedEditingElementId = when {
                    // When the selected element is removed, the selection moves to the first
                    // remaining element, or to null if none are left. An unknown id leaves the
                    // list unchanged.
                    it.selectedEditingElementId == elementId -> updated.firstOrNull()?.id
                    else -> it.selectedEditingElementId
                }
            ).let { updatedState -> updatedState.copy(availableBindingKeys = availableBindingKeysFor(updatedState)) }
        }
    }

    fun removeSelectedEditingElement() {
        // Does nothing when no element is selected.
        val elementId = _uiState.value.selectedEditingElementId ?: return
        removeElementFromEditingTemplate(elementId)
    }

    fun selectEditingElement(elementId: String?) {
        _uiState.update { it.copy(selectedEditingElementId = elementId) }
    }

    fun moveEditingElement(elementId: String, deltaX: Int, deltaY: Int) {
        // A zero delta returns before the update, so the selection is left as it was.
        if (deltaX == 0 && deltaY == 0) return
        _uiState.update {
            val updated = it.editingTemplateElements.map { element ->
                if (element.id == elementId) clampElementToLabel(element.copy(
                    x = element.x + deltaX,
                    y = element.y + deltaY
                ), it) else element
            }
            it.copy(editingTemplateElements = updated, selectedEditingElementId = elementId)
        }
    }

    fun resizeEditingElement(elementId: String, deltaWidth: Int, deltaHeight: Int) {
        if (deltaWidth == 0 && deltaHeight == 0) return
        _uiState.update {
            // Width and height stay at least 32 by 20 before the element is clamped to the label.
            val updated = it.editingTemplateElements.map { element ->
                if (element.id == elementId) clampElementToLabel(element.copy(
                    width = (element.width + deltaWidth).coerceAtLeast(32),
                    height = (element.height + deltaHeight).coerceAtLeast(20)
                ), it) else element
            }
            it.copy(editingTemplateElements = updated, selectedEditingElementId = elementId)
        }
    }

    fun updateSelectedElementType(value: TemplateElementType) = updateSelectedElement { it.copy(type = value) }
    fun updateSelectedElementBarcodeType(value: TemplateBarcodeType) = updateSelectedElement { it.copy(barcodeType = value) }
    fun updateSelectedElementBinding(value: String) {
        // Values rejected by sanitizeBindingValue are ignored. An accepted binding also resets the
        // element type to the inferred one.
        val normalizedValue = sanitizeBindingValue(value) ?: return
        val resolvedType = inferElementTypeFromBinding(normalizedValue)
        updateSelectedElement { it.copy(binding = normalizedValue, type = resolvedType) }
    }
    fun updateSelectedElementStaticText(value: String) = updateSelectedElement { it.copy(staticText = value) }

}
