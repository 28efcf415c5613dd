package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.model.PaperSizeInfo
import com.cyribex.printer.NiimbotLabelType
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(private val repository: AppRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    // --- Printer field updaters ---
    // Each one updates ONLY the printer form state (labelType, width, height, etc).

    fun updatePrinterManualLabelType(value: String) {
        _uiState.update { it.copy(printerManualLabelType = value) }
    }

    fun updatePrinterWidth(value: String) {
        _uiState.update { it.copy(printerLabelWidth = value) }
    }

    fun updatePrinterHeight(value: String) {
        _uiState.update { it.copy(printerLabelHeight = value) }
    }

    fun updatePrinterDpi(value: String) {
        _uiState.update { it.copy(printerDpi = value) }
    }

    fun updatePrinterDensity(value: String) {
        _uiState.update { it.copy(printerDensity = value) }
    }

    fun updatePrinterPaperOneCode(value: String) {
        _uiState.update { it.copy(printerPaperOneCode = value) }
    }

    // --- Paper auto-detect from printer RFID ---

    fun autoDetectPaperFromPrinter() {
        // This is a one-time snapshot; the profile is resolved before launching, so later edits to
        // the form don't affect this run.
        val state = _uiState.value
        if (!state.workflowState.canOpenPrinterSetup) {
            _uiState.update { it.copy(error = "Connect iCash first") }
            return
        }

        val runtimeProfile = runtimePrinterProfile(state)
        if (runtimeProfile == null || runtimeProfile.macAddress.isBlank()) {
            _uiState.update { it.copy(error = "Select a printer or enter a valid MAC address first") }
            return
        }

        viewModelScope.launch {
            // Every exit path below must clear this flag; each early return calls
            // setLoading(false) itself.
            setLoading(true)
            val rfidResult = repository.readPrinterPaperRfid(runtimeProfile)
            if (rfidResult.isFailure) {
                _uiState.update {
                    it.copy(
                        error = "Failed to read paper RFID from printer: ${rfidResult.exceptionOrNull()?.message}",
                        message = null,
                    )
                }
                setLoading(false)
                return@launch
            }
            val rfid = rfidResult.getOrThrow()

            // Preselect the label type when the tag reports a known consumables type.
            if (NiimbotLabelType.fromProtocolValue(rfid.consumablesType) != null) {
                _uiState.update { it.copy(printerManualLabelType = rfid.consumablesType.toString()) }
            }

            // The label type may already have been changed above, even when this check aborts.
            if (!rfid.tagPresent) {
                _uiState.update {
                    it.copy(
                        error = "No NIIMBOT RFID paper detected. Insert a tagged roll and try again.",
                        message = null,
                    )
                }
                setLoading(false)
                return@launch
            }

            val candidates = extractRfidOneCodeCandidates(rfid.barCode, rfid.serialNumber)
            if (candidates.isEmpty()) {
                _uiState.update {
                    it.copy(
                        error = "RFID tag read succeeded, but no usable paper code was found.",
                        message = null,
                    )
                }
                setLoading(false)
                return@launch
            }

            var resolvedOneCode: String? = null
            var resolvedPaper: PaperSizeInfo? = null
            var lastError: Throwable? = null

            // Candidates are tried in order and the first successful lookup wins, so list order
            // sets priority. Only the last failure is kept for the error text.
            for (candidate in candidates) {
                // The lookup signals failure by throwing, unlike the RFID read, which returns a
                // Result.
                val paperResult = runCatching { repository.fetchPaperSizeByOneCode(candidate) }
                if (paperResult.isSuccess) {
                    resolvedOneCode = candidate
                    resolvedPaper = paperResult.getOrNull()
                    break
                } else {
                    lastError = paperResult.exceptionOrNull()
                }
            }

            val paper = resolvedPaper
            val oneCode = resolvedOneCode
            if (paper != null && oneCode != null) {
                // This gives "RFID:" plus the first 8 characters of the uuid, or just "RFID" when
                // the uuid is blank. The paper's own source label is appended after " + ".
                val sourceSuffix = "RFID" + (if (rfid.uuid.isNotBlank()) ":${rfid.uuid.take(8)}" else "")
                applyPaperSizeToPrinterAndTemplate(
                    widthMm = paper.widthMm,
                    heightMm = paper.heightMm,
                    oneCode = oneCode,
                    sourceLabel = "$sourceSuffix + ${paper.sourceLabel}",
                    status = "Paper auto-detected: ${paper.widthMm}x${paper.heightMm}mm",
                )
            } else {
                _uiState.update {
                    it.copy(
                        error = "RFID was read, but paper lookup failed for detected codes: ${candidates.joinToString(", ")}. ${lastError?.message.orEmpty()}".trim(),
                        message = null,
                    )
                }
            }

            setLoading(false)
        }
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored, so this always builds a MainViewModel, whatever class is
            // requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
        }
    }
}
