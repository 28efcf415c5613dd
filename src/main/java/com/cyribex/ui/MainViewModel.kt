package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {
    private var bluetoothDiscoveryJob: Job? = null
    private var bluetoothPairingJob: Job? = null
    private var contragentCacheSessionKey: String? = null
    private var languagePersistenceJob: Job? = null
    private var operationLoadRequestVersion: Long = 0L
    private var printJob: Job? = null
    private var saleItemsRefreshJob: Job? = null
    private var saleItemsRequestVersion: Long = 0L
    private var startupPaperCheckInProgress = false
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private var pendingStartupPaperCheck = true
    private val contragentNameCache: MutableMap<Int, String> = LinkedHashMap()

    init {
        bootstrap()
    }

    private fun bootstrap() {
        val stored = repository.loadStoredData()
        // Null when the stored id matches no printer; the selected id then falls back to the first
        // printer, but the printer drafts keep their defaults.
        val selectedPrinter = stored.printers.firstOrNull { it.id == stored.selectedPrinterId }
        val selectedTemplate = stored.templates.firstOrNull { it.id == stored.selectedTemplateId }
        // With no matching template, the default elements are shown, and the selected element is
        // the first one, or null if the list is empty.
        val initialElements = selectedTemplate?.elements ?: DEFAULT_TEMPLATE_ELEMENTS
        // For label width, height, paper code and paper source, the template's values win over the
        // printer's, so a saved template overrides the printer's last paper size.
        _uiState.update { state ->
            val withStored = state.copy(
                appLanguageTag = stored.appLanguageTag,
                credentialsDraft = stored.session?.let { session ->
                    state.credentialsDraft.copy(
                        baseUrl = session.baseUrl,
                        templateApiBaseUrl = session.templateApiBaseUrl,
                        apiKey = session.apiKey,
                        secretKey = session.secretKey,
                        warehouseCode = session.warehouseCode,
                        userId = session.userId.toString(),
                    )
                } ?: state.credentialsDraft,
                session = stored.session,
                printers = stored.printers,
                selectedPrinterId = selectedPrinter?.id ?: stored.printers.firstOrNull()?.id,
                isBluetoothEnabled = repository.isBluetoothEnabled(),
                printerNameDraft = selectedPrinter?.printerName ?: state.printerNameDraft,
                printerMacDraft = selectedPrinter?.macAddress ?: state.printerMacDraft,
                printerTransportDraft = selectedPrinter?.transportKind?.name ?: state.printerTransportDraft,
                printerModelDraft = selectedPrinter?.printerModel ?: state.printerModelDraft,
                printerModelIdDraft = selectedPrinter?.printerModelId,
                printerProtocolVersionDraft = selectedPrinter?.protocolVersion,
                printerTaskModeDraft = selectedPrinter?.taskMode?.name ?: state.printerTaskModeDraft,
                printerTaskDraft = selectedPrinter?.printTask ?: state.printerTaskDraft,
                printerLabelTypeModeDraft = selectedPrinter?.labelTypeMode?.name ?: state.printerLabelTypeModeDraft,
                printerManualLabelTypeDraft = selectedPrinter?.manualLabelType?.toString()
                    ?: state.printerManualLabelTypeDraft,
                printerLabelWidthDraft = selectedTemplate?.labelWidthMm?.toString()
                    ?: selectedPrinter?.labelWidthMm?.toString()
                    ?: state.printerLabelWidthDraft,
                printerLabelHeightDraft = selectedTemplate?.labelHeightMm?.toString()
                    ?: selectedPrinter?.labelHeightMm?.toString()
                    ?: state.printerLabelHeightDraft,
                printerDpiDraft = selectedPrinter?.dpi?.toString() ?: state.printerDpiDraft,
                printerDensityDraft = selectedPrinter?.density?.toString() ?: state.printerDensityDraft,
                printerPaperOneCodeDraft = selectedTemplate?.paperOneCode ?: selectedPrinter?.paperOneCode ?: "",
                printerPaperSourceLabelDraft = selectedTemplate?.paperSourceLabel
                    ?: selectedPrinter?.paperSourceLabel
                    ?: "",
                templates = stored.templates,
                selectedTemplateId = selectedTemplate?.id ?: stored.templates.firstOrNull()?.id,
                templateNameDraft = selectedTemplate?.templateName ?: "Default Template",
                templateLabelWidthDraft = selectedTemplate?.labelWidthMm?.toString() ?: "40",
                templateLabelHeightDraft = selectedTemplate?.labelHeightMm?.toString() ?: "30",
                templateElements = initialElements,
                selectedTemplateElementId = initialElements.firstOrNull()?.id,
            )
            // Bindings are derived from the fully populated stored state and applied before the
            // setup stage, because startupStageFor reads the copy that already carries them.
            val withBindings = withStored.copy(
                availableTemplateBindings = availableBindingKeysFor(withStored),
            )
            withBindings.copy(setupStage = startupStageFor(withBindings))
        }
        // Paper size is synced only when a stored template matched; the printer's own size is left
        // alone otherwise.
        if (selectedTemplate != null) {
            syncSelectedPrinterPaperSize(
                selectedTemplate.labelWidthMm,
                selectedTemplate.labelHeightMm,
                "Template:${selectedTemplate.templateName}",
            )
        }
        // No session is validated when none was stored.
        stored.session?.let { session ->
            validateSavedSession(session)
        }
        // Runs last so the check sees the restored printers and session.
        maybeRunStartupPaperCheck()
    }

    fun setAppLanguage(languageTag: String) {
        // Only Bulgarian is kept as-is; every other tag falls back to English.
        val normalized = if (languageTag.trim().lowercase(Locale.ROOT) == "bg") "bg" else "en"
        // An unchanged tag neither updates state nor starts another write.
        if (_uiState.value.appLanguageTag == normalized) return
        _uiState.update { it.copy(appLanguageTag = normalized) }
        // Any earlier pending write is cancelled before the newer tag is written.
        languagePersistenceJob?.cancel()
        // The state already holds the new tag; persisting it runs on the IO dispatcher, off the
        // main thread.
        languagePersistenceJob = viewModelScope.launch(Dispatchers.IO) {
            repository.setAppLanguageTag(normalized)
        }
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is not checked; this factory always builds a MainViewModel.
                    return MainViewModel(repository) as T
                }
            }
        }
    }
}
