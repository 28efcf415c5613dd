package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import com.cyribex.model.SetupStage
import com.cyribex.printer.NiimbotLabelType
import com.cyribex.printer.NiimbotModelCatalog
import com.cyribex.printer.NiimbotPrintTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: AppRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState>

    init {
        uiState = _uiState.asStateFlow()
    }

    fun savePrinterDraft() {
        if (!uiState.value.workflowState.canOpenPrinterSetup) {
            _uiState.update {
                it.copy(
                    error = "Connect iCash first"
                )
            }
            return
        }
        val state = uiState.value
        // Empty or non-numeric text parses to null and is reported as missing below.
        val width = state.printerLabelWidthDraft.toIntOrNull()
        val height = state.printerLabelHeightDraft.toIntOrNull()
        val dpi = state.printerDpiDraft.toIntOrNull()
        val density = state.printerDensityDraft.toIntOrNull()
        if (
            state.printerNameDraft.isBlank() ||
            state.printerMacDraft.isBlank() ||
            width == null ||
            height == null ||
            dpi == null ||
            density == null
        ) {
            _uiState.update { it.copy(error = "Printer name, MAC, size, DPI and density are required") }
            return
        }
        val selected = selectedPrinter(state)
        // A selected printer's stored model wins over the model draft.
        val resolvedModel = resolveAutoModel(state.printerNameDraft, selected?.printerModel ?: state.printerModelDraft)
        // Unknown or empty task mode text falls back to AUTO.
        val taskMode = PrinterTaskMode.values().find { it.name.equals(state.printerTaskModeDraft, true) }
            ?: PrinterTaskMode.AUTO
        // The task draft is used only in MANUAL mode.
        val requestedTask = if (taskMode == PrinterTaskMode.MANUAL) {
            NiimbotPrintTask.fromPersisted(state.printerTaskDraft)
        } else {
            NiimbotPrintTask.AUTO
        }
        val resolvedTask = NiimbotModelCatalog.resolvePrintTask(
            resolvedModel,
            requestedTask,
            state.printerProtocolVersionDraft
        )
        // An unknown transport name falls back to USB when the MAC field reads "USB" in any case,
        // otherwise to Bluetooth Classic.
        val typedTransport = PrinterTransportKind.values().find { it.name.equals(state.printerTransportDraft, true) }
            ?: if (state.printerMacDraft.equals("USB", ignoreCase = true)) {
                PrinterTransportKind.USB
            } else {
                PrinterTransportKind.BLUETOOTH_CLASSIC
            }
        // Density is clamped to the resolved model's range before the test.
        val resolvedDensity = NiimbotModelCatalog.clampDensity(resolvedModel, density)
        // The manual label type defaults to 1 when it is not an integer or not a known protocol
        // value.
        val profile = PrinterProfile(
            printerName = state.printerNameDraft.trim(),
            macAddress = state.printerMacDraft.trim(),
            transportKind = typedTransport,
            printerModel = resolvedModel,
            printerModelId = state.printerModelIdDraft,
            protocolVersion = state.printerProtocolVersionDraft,
            taskMode = taskMode,
            printTask = resolvedTask.name,
            labelTypeMode = PrinterLabelTypeMode.values()
                .find { it.name.equals(state.printerLabelTypeModeDraft, true) }
                ?: PrinterLabelTypeMode.AUTO,
            manualLabelType = state.printerManualLabelTypeDraft
                .toIntOrNull()
                ?.takeIf { NiimbotLabelType.fromProtocolValue(it) != null }
                ?: 1,
            labelWidthMm = width,
            labelHeightMm = height,
            dpi = dpi,
            density = resolvedDensity,
            paperOneCode = state.printerPaperOneCodeDraft.trim().ifBlank { null },
            paperSourceText = state.printerPaperSourceDraft.trim().ifBlank { null }
        )
        // The profile is saved only after a successful test, so a failed test leaves stored
        // printers unchanged. Every early return clears loading first.
        viewModelScope.launch {
            setLoading(true)
            val testResult = repository.testPrinter(profile)
            if (testResult.isFailure) {
                _uiState.update {
                    it.copy(
                        error = "Printer test failed: ${testResult.exceptionOrNull()?.message}",
                        message = null
                    )
                }
                setLoading(false)
                return@launch
            }
            val identity = testResult.getOrThrow()
            val identifiedModel = identity.model ?: profile.printerModel
            // The task is resolved again with the model and protocol version the printer reported,
            // because they can differ from what was typed in the draft.
            val identifiedTask = NiimbotModelCatalog.resolvePrintTask(
                model = identifiedModel,
                requestedTask = if (profile.taskMode == PrinterTaskMode.MANUAL) {
                    NiimbotPrintTask.fromPersisted(profile.printTask)
                } else {
                    NiimbotPrintTask.AUTO
                },
                protocolVersion = identity.protocolVersion
            )
            // Only K3 models over USB are accepted without a verified automatic task.
            if (
                identifiedTask == NiimbotPrintTask.AUTO &&
                !(
                    profile.transportKind == PrinterTransportKind.USB &&
                        NiimbotModelCatalog.normalizeModel(identifiedModel) in setOf("K3", "K3_W")
                )
            ) {
                // Nothing is saved here. The identified model, model id and protocol version are
                // copied into the drafts, so the next test starts from what the printer reported.
                _uiState.update {
                    it.copy(
                        error = "Connected to $identifiedModel, but it has no verified automatic task. " +
                            "Select a task manually and test again.",
                        message = null,
                        printerModelDraft = identifiedModel,
                        printerModelIdDraft = identity.modelId,
                        printerProtocolVersionDraft = identity.protocolVersion
                    )
                }
                setLoading(false)
                return@launch
            }
            // If the catalog knows the identified model, its DPI replaces the typed DPI. Density
            // is clamped again for that model, because its range can differ from the draft
            // model's.
            val identifiedCapabilities = NiimbotModelCatalog.capabilitiesForModel(identifiedModel)
            val savedProfile = profile.copy(
                printerModel = identifiedModel,
                printerModelId = identity.modelId ?: profile.printerModelId,
                protocolVersion = identity.protocolVersion ?: profile.protocolVersion,
                printTask = identifiedTask.name,
                manualLabelType = identity.labelType ?: profile.manualLabelType,
                dpi = identifiedCapabilities?.dpi ?: profile.dpi,
                density = NiimbotModelCatalog.clampDensity(identifiedModel, profile.density)
            )
            repository.savePrinter(savedProfile)
            // The list is reloaded after saving, so the UI shows stored profiles rather than the
            // in-memory copy.
            val storedAfterSave = repository.loadStoredData()
            _uiState.update {
                val updated = it.copy(
                    error = null,
                    message = "Printer saved and tested: ${savedProfile.printerName}",
                    stage = SetupStage.PRINTER,
                    printers = storedAfterSave.printers, selectedPrinterId = savedProfile.id,
                    printerModelDraft = savedProfile.printerModel,
                    printerModelIdDraft = savedProfile.printerModelId,
                    printerProtocolVersionDraft = savedProfile.protocolVersion,
                    printerTaskDraft = savedProfile.printTask,
                    printerManualLabelTypeDraft = savedProfile.manualLabelType.toString(),
                    printerSetupStep = PrinterSetupStep.LIST,
                    printerLabelWidthDraft = width.toString(),
                    printerLabelHeightDraft = height.toString()
                )
                // Stage is recomputed from the fully updated state, so PRINTER here may be
                // replaced by fallbackStageFor.
                updated.copy(stage = fallbackStageFor(updated))
            }
            setLoading(false)
        }
    }

    fun removePrinter(printerId: String) {
        val printer = uiState.value.printers.firstOrNull { it.id == printerId }
        if (printer != null) {
            // Closes any open connection by MAC before removal. If the id is not in the current
            // list, removal still runs without closing anything.
            repository.closePrinterConnection(printer.macAddress)
        }
        repository.removePrinter(printerId)
        // Printers and selection are reloaded from storage, since the removed printer may have
        // been the selected one.
        val stored = repository.loadStoredData()
        _uiState.update {
            val updated = it.copy(error = null, message = "Printer removed", printers = stored.printers,
                selectedPrinterId = stored.selectedPrinterId,
                printerSetupStep = PrinterSetupStep.LIST)
            updated.copy(stage = fallbackStageFor(updated))
        }
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Always returns a MainViewModel, whatever modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
            }
    }
}
