package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    fun selectPrinter(printerId: String) {
        // Read before the update, so this is the printer selected until now, not the one being
        // chosen.
        val previousPrinter = selectedPrinter(uiState.value)
        // Only switching to a different printer closes the old connection. Reselecting the current
        // one keeps it open.
        if (previousPrinter?.id != printerId) {
            previousPrinter?.let { repository.closePrinterConnection(it.macAddress) }
        }
        repository.setSelectedPrinter(printerId)
        // If the id is not in the list, the selection still changes, but most drafts keep their
        // previous values.
        val selected = uiState.value.printers.firstOrNull { it.id == printerId }
        _uiState.update {
            // The model id and protocol version drafts have no fallback. They become null when the
            // id matches no printer.
            it.copy(
                selectedPrinterId = printerId,
                printerNameDraft = selected?.printerName ?: it.printerNameDraft,
                printerMacDraft = selected?.macAddress ?: it.printerMacDraft,
                printerTransportDraft = selected?.transportKind?.name ?: it.printerTransportDraft,
                printerModelDraft = selected?.printerModel ?: it.printerModelDraft,
                printerModelIdDraft = selected?.printerModelId,
                printerProtocolVersionDraft = selected?.protocolVersion,
                printerTaskModeDraft = selected?.taskMode?.name ?: it.printerTaskModeDraft,
                printerTaskDraft = selected?.printTask ?: it.printerTaskDraft,
                printerLabelTypeModeDraft = selected?.labelTypeMode?.name ?: it.printerLabelTypeModeDraft,
                printerManualLabelTypeDraft = selected?.manualLabelType?.toString() ?: it.printerManualLabelTypeDraft,
                printerLabelWidthDraft = selected?.labelWidthMm?.toString() ?: it.printerLabelWidthDraft,
                printerLabelHeightDraft = selected?.labelHeightMm?.toString() ?: it.printerLabelHeightDraft,
                printerDpiDraft = selected?.dpi?.toString() ?: it.printerDpiDraft,
                printerDensityDraft = selected?.density?.toString() ?: it.printerDensityDraft,
                printerPaperOneCodeDraft = selected?.paperOneCode ?: it.printerPaperOneCodeDraft,
                printerPaperSourceDraft = selected?.paperSourceLabel ?: it.printerPaperSourceDraft,
                editingTemplateWidthMm = selected?.labelWidthMm?.toString() ?: it.editingTemplateWidthMm,
                editingTemplateHeightMm = selected?.labelHeightMm?.toString() ?: it.editingTemplateHeightMm,
            )
        }
    }

    fun startNewTemplate() {
        val selectedPrinter = selectedPrinter(uiState.value)
        val freshElements = DEFAULT_TEMPLATE_ELEMENTS
        _uiState.update {
            // The default name counts existing templates, so with 3 stored it becomes "Template
            // 4".
            val withNewTemplate = it.copy(
                error = null,
                editingTemplateId = null,
                editingTemplateName = "Template ${it.templates.size + 1}",
                editingTemplateWidthMm = selectedPrinter?.labelWidthMm?.toString() ?: it.editingTemplateWidthMm,
                editingTemplateHeightMm = selectedPrinter?.labelHeightMm?.toString() ?: it.editingTemplateHeightMm,
                editingTemplateElements = freshElements,
                selectedTemplateElementId = freshElements.firstOrNull()?.id,
            )
            // Binding keys depend on the freshly reset template state.
            withNewTemplate.copy(
                availableBindingKeys = availableBindingKeysFor(withNewTemplate),
            )
        }
    }

    fun startNewTemplateFlow() {
        // This runs as a separate update, so collectors may briefly see the reset template before
        // the step changes.
        startNewTemplate()
        _uiState.update {
            it.copy(
                templateBuilderStep = TemplateBuilderStep.DETAILS,
            )
        }
    }

    fun editTemplateFlow(templateId: String) {
        openTemplate(templateId)
        _uiState.update {
            it.copy(
                templateBuilderStep = TemplateBuilderStep.DETAILS,
            )
        }
    }

    fun previewTemplateFlow(templateId: String) {
        // Unlike editTemplateFlow, previewing also clears any error and jumps straight to the
        // design step.
        openTemplate(templateId)
        _uiState.update {
            it.copy(
                error = null,
                templateBuilderStep = TemplateBuilderStep.DESIGN,
            )
        }
    }

    fun openTemplateListFlow() {
        _uiState.update {
            it.copy(
                error = null,
                selectedTemplateElementId = null,
                templateBuilderStep = TemplateBuilderStep.LIST,
            )
        }
    }

    fun refreshTemplatesFromMenu() {
        viewModelScope.launch {
            setLoading(true)
            runCatching {
                repository.refreshTemplatesFromMenu(uiState.value.session)
            }.onSuccess { refreshed ->
                val storedData = repository.loadStoredData()
                // The stored selection wins. Otherwise the first refreshed template is used, or
                // null when the list is empty.
                val selectedTemplateId = storedData.selectedTemplateId ?: refreshed.firstOrNull()?.id
                _uiState.update {
                    // The stored session replaces the in-memory one only when present.
                    val session = storedData.session ?: it.session
                    val warehouseId = session?.warehouseId
                    val userId = session?.userId
                    // An empty result reports the warehouse and user ids, which shows which scope
                    // returned nothing.
                    val withTemplates = it.copy(
                        error = null,
                        message = if (refreshed.isEmpty()) {
                            "Templates refreshed: 0 (WH=$warehouseId, User=$userId)"
                        } else {
                            "Templates refreshed: ${refreshed.size}"
                        },
                        session = session,
                        templatesError = null,
                        templates = refreshed,
                        selectedTemplateId = selectedTemplateId,
                    )
                    // Binding keys and the setup stage are derived from the refreshed state.
                    val withBindings = withTemplates.copy(
                        availableBindingKeys = availableBindingKeysFor(withTemplates),
                    )
                    // The stage must be computed after the binding keys, because fallbackStageFor
                    // reads the state that already holds them.
                    withBindings.copy(
                        setupGuideStage = fallbackStageFor(withBindings),
                    )
                }
            }.onFailure {
                // The template list is kept on failure. Only the error and message change.
                _uiState.update { state ->
                    state.copy(
                        error = "Template refresh failed: ${it.message}",
                        message = null,
                    )
                }
            }
            // Reached after either outcome, because runCatching keeps failures from skipping this
            // line.
            setLoading(false)
        }
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // A request for MainViewModel or one of its supertypes gets a new instance.
                    // Any other class throws.
                    if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                        return MainViewModel(repository) as T
                    }
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
            }
    }
}
