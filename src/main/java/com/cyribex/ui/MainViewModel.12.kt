package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.label.LabelRenderer
import com.cyribex.model.LabelTemplate
import com.cyribex.model.SetupStage
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class MainViewModel(private val repository: AppRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
        }
    }

    fun updateSelectedElementStaticTextPosition(value: TemplateStaticTextPosition) {
        updateSelectedElement { it.copy(staticTextPosition = value) }
    }

    fun updateSelectedElementFontSize(value: String) {
        // Non-numeric input is ignored and leaves the size unchanged; numbers are clamped, so
        // "120" becomes 96.
        val parsed = value.toIntOrNull() ?: return
        updateSelectedElement { it.copy(fontSize = parsed.coerceIn(8, 96)) }
    }

    fun updateSelectedElementBold(value: Boolean) {
        updateSelectedElement { it.copy(bold = value) }
    }

    fun updateSelectedElementAlign(value: TemplateTextAlign) {
        updateSelectedElement { it.copy(align = value) }
    }

    fun updateSelectedElementVisibility(value: Boolean) {
        updateSelectedElement { it.copy(visible = value) }
    }

    fun saveEditingTemplate() {
        if (!uiState.value.workflowState.canOpenTemplateEditor) {
            _uiState.update { it.copy(errorMessage = "Add and test a printer first") }
            return
        }
        // All checks and the template below read this one snapshot of the state.
        val state = uiState.value
        val widthMm = state.editingTemplateWidthMm.toIntOrNull()
        val heightMm = state.editingTemplateHeightMm.toIntOrNull()
        if (state.editingTemplateName.isBlank() || widthMm == null || heightMm == null) {
            _uiState.update { it.copy(errorMessage = "Template name and size are required") }
            return
        }
        if (state.editingTemplateElements.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Template must contain at least one element") }
            return
        }

        // Without a selected printer, sizes are converted at 203 dpi, so bounds can differ once a
        // printer with another dpi is chosen.
        val printerDpi = selectedPrinter(state)?.dpi ?: 203
        val maxWidthPx = LabelRenderer.mmToPx(widthMm, printerDpi)
        val maxHeightPx = LabelRenderer.mmToPx(heightMm, printerDpi)
        // Keep every element inside the label bounds at the printer's resolution.
        val normalizedElements = state.editingTemplateElements.map { element ->
            val x = element.x.coerceAtLeast(0).coerceAtMost(maxWidthPx - 1)
            val y = element.y.coerceAtLeast(0).coerceAtMost(maxHeightPx - 1)
            // Width and height are capped at the distance to the label edge, so an element at x =
            // maxWidthPx - 1 keeps a width of 1.
            val width = element.width.coerceAtLeast(1).coerceAtMost(maxWidthPx - x)
            val height = element.height.coerceAtLeast(1).coerceAtMost(maxHeightPx - y)
            element.copy(x = x, y = y, width = width, height = height)
        }

        // A new template gets a fresh UUID; the remote id is carried over only from a stored
        // template with the same id.
        val template = LabelTemplate(
            state.editingTemplateId ?: UUID.randomUUID().toString(),
            state.editingTemplateName.trim(),
            widthMm,
            heightMm,
            normalizedElements,
            state.printerPaperOneCodeDraft.trim().ifBlank { null },
            state.printerPaperSourceDraft.trim().ifBlank { null },
            state.templates.firstOrNull { it.id == state.editingTemplateId }?.remoteTemplateId
        )

        viewModelScope.launch {
            setLoading(true)
            runCatching { repository.saveTemplateAndSyncWithMenu(state.session, template) }
                .onSuccess { templates ->
                    val data = repository.loadStoredData()
                    // The synced list may have replaced the local id; match by id, then remote id, then name and size.
                    val saved = templates.firstOrNull { it.id == template.id }
                        ?: template.remoteTemplateId?.let { remoteId ->
                            templates.firstOrNull { it.remoteTemplateId == remoteId }
                        }
                        ?: templates.firstOrNull {
                            it.templateName.equals(template.templateName, ignoreCase = true) &&
                                it.labelWidthMm == template.labelWidthMm &&
                                it.labelHeightMm == template.labelHeightMm
                        }
                        ?: template
                    // If no match is found, the locally built template's id is used, so selection
                    // still points at what was sent.
                    val savedId = saved.id
                    _uiState.update { current ->
                        val withTemplate = current.copy(
                            errorMessage = null,
                            statusMessage = "Template saved",
                            currentStage = SetupStage.TEMPLATE,
                            session = data.session ?: current.session,
                            templates = templates,
                            selectedTemplateId = savedId,
                            editingTemplateId = savedId,
                            editingTemplateElements = saved.elements,
                            selectedEditingElementId = saved.elements.firstOrNull()?.id,
                            templateBuilderStep = TemplateBuilderStep.LIST
                        )
                        // Binding keys are recomputed first because the fallback stage is chosen
                        // from the state that already holds them.
                        val withKeys = withTemplate.copy(availableBindingKeys = availableBindingKeysFor(withTemplate))
                        withKeys.copy(currentStage = fallbackStageFor(withKeys))
                    }
                    // Uses the validated width and height from the draft, not the synced
                    // template's values.
                    syncSelectedPrinterPaperSize(widthMm, heightMm, "Template:${template.templateName}")
                }
                .onFailure { e ->
                    _uiState.update {
                        // The status message is cleared so an earlier "Template saved" does not
                        // show next to the error.
                        it.copy(errorMessage = "Template save failed: ${e.message}", statusMessage = null)
                    }
                }
            // Runs after both success and failure because runCatching catches the exception.
            setLoading(false)
        }
    }

    fun selectTemplate(templateId: String) {
        openTemplate(templateId)
    }
}
