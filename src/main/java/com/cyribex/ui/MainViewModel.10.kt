package com.cyribex.ui

import androidx.lifecycle.ViewModel
import com.cyribex.data.AppRepository
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    fun continueTemplateToDesigner() {
        val state = uiState.value
        val widthMm = state.editingTemplateWidthMm.toIntOrNull()
        val heightMm = state.editingTemplateHeightMm.toIntOrNull()
        // Blank name, non-integer text (such as "10.5") or a size of zero or less stops here and
        // leaves the step at DETAILS.
        if (state.editingTemplateName.isBlank() || widthMm == null || heightMm == null || widthMm <= 0 || heightMm <= 0) {
            _uiState.update { it.copy(error = "Template name and valid positive size are required") }
            return
        }
        // The integers parsed above are passed, not the raw strings, so design starts from a size
        // that has already been validated.
        val normalizedElements = normalizeTemplateElementsForSize(state.editingTemplateElements, widthMm, heightMm, state)
        _uiState.update {
            it.copy(
                error = null,
                editingTemplateElements = normalizedElements,
                selectedElementId = normalizedElements.firstOrNull()?.id,
                templateBuilderStep = TemplateBuilderStep.DESIGN,
            )
        }
    }

    fun backToTemplateDetails() {
        _uiState.update {
            it.copy(
                error = null,
                templateBuilderStep = TemplateBuilderStep.DETAILS,
            )
        }
    }

    fun openTemplate(templateId: String) {
        // An unknown id returns without touching the repository or the state.
        val template = uiState.value.templates.firstOrNull { it.id == templateId } ?: return
        repository.setSelectedTemplate(templateId)
        _uiState.update { state ->
            val opened = state.copy(
                error = null,
                editingTemplateId = template.id,
                editingTemplateName = template.templateName,
                editingTemplateWidthMm = template.labelWidthMm.toString(),
                editingTemplateHeightMm = template.labelHeightMm.toString(),
                editingTemplateElements = template.elements,
                selectedElementId = template.elements.firstOrNull()?.id,
                selectedTemplateId = template.id,
                printerPaperOneCodeDraft = template.paperOneCode ?: state.printerPaperOneCodeDraft,
                printerPaperSourceDraft = template.paperSourceLabel ?: state.printerPaperSourceDraft,
            )
            // Binding keys are derived from the state that already holds the opened template.
            opened.copy(availableBindingKeys = availableBindingKeysFor(opened))
        }
        // The template's own millimetre size is passed, not the text fields, so "Template:<name>"
        // tags a size known to be numeric.
        syncSelectedPrinterPaperSize(
            template.labelWidthMm,
            template.labelHeightMm,
            "Template:${template.templateName}",
        )
    }

    fun updateEditingTemplateName(value: String) {
        _uiState.update { it.copy(editingTemplateName = value) }
    }

    /**
     * Width edits also go into the printer paper draft, so both stay equal; the text is checked
     * only in continueTemplateToDesigner.
     */
    fun updateEditingTemplateWidth(value: String) {
        _uiState.update {
            it.copy(
                printerPaperWidthMmDraft = value,
                editingTemplateWidthMm = value,
            )
        }
    }

    /**
     * Height edits also go into the printer paper draft, the same as width.
     */
    fun updateEditingTemplateHeight(value: String) {
        _uiState.update {
            it.copy(
                printerPaperHeightMmDraft = value,
                editingTemplateHeightMm = value,
            )
        }
    }

    fun updateElementType(value: TemplateElementType) {
        _uiState.update { it.copy(editingElementType = value) }
    }

    fun updateElementX(value: String) {
        _uiState.update { it.copy(editingElementX = value) }
    }

    fun updateElementY(value: String) {
        _uiState.update { it.copy(editingElementY = value) }
    }

    fun updateElementWidth(value: String) {
        _uiState.update { it.copy(editingElementWidth = value) }
    }

    fun updateElementHeight(value: String) {
        _uiState.update { it.copy(editingElementHeight = value) }
    }

    fun updateElementFontSize(value: String) {
        _uiState.update { it.copy(editingElementFontSize = value) }
    }

    fun updateElementBold(value: Boolean) {
        _uiState.update { it.copy(editingElementBold = value) }
    }

    fun updateElementAlign(value: TemplateTextAlign) {
        _uiState.update { it.copy(editingElementAlign = value) }
    }

    fun updateElementBarcodeType(value: TemplateBarcodeType) {
        _uiState.update { it.copy(editingElementBarcodeType = value) }
    }

    fun updateElementBinding(value: String) {
        _uiState.update { it.copy(editingElementBinding = value) }
    }

    fun updateElementStaticText(value: String) {
        _uiState.update { it.copy(editingElementStaticText = value) }
    }

    fun updateElementStaticTextPosition(value: TemplateStaticTextPosition) {
        _uiState.update { it.copy(editingElementStaticTextPosition = value) }
    }
}
