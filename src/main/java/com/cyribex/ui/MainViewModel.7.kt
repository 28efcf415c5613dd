package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(private val repository: AppRepository) : ViewModel() {
    private val _uiState: MutableStateFlow<MainUiState> = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    fun loadPaperSizeFromNfs() {
        // The code is trimmed before the blank check, so whitespace-only input reports an error
        // and starts no request.
        val code = uiState.value.printerPaperOneCodeDraft.trim()
        if (code.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter paper one-code for manual fallback") }
            return
        }
        viewModelScope.launch {
            setLoading(true)
            runCatching { repository.fetchPaperSizeByOneCode(code) }
                .onSuccess { info ->
                    applyPaperSizeToPrinterAndTemplate(info.widthMm, info.heightMm, info.oneCode, info.sourceLabel, "NFS paper size loaded: ${info.widthMm}x${info.heightMm}mm")
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // The status message is cleared so an earlier success message is not shown
                        // beside this error.
                        it.copy(
                            errorMessage = "Failed to load paper size from NFS: ${throwable.message}",
                            statusMessage = null,
                        )
                    }
                }
            // Runs after both outcomes because runCatching keeps failures from propagating, so the
            // loading flag is cleared whether the fetch succeeds or fails.
            setLoading(false)
        }
    }

    fun openPrinterListFlow() {
        _uiState.update { it.copy(errorMessage = null, printerSetupStep = com.cyribex.ui.PrinterSetupStep.LIST) }
    }

    fun startAddPrinterFlow() {
        _uiState.update {
            // Label size drafts already entered are kept; only blank fields fall back to 40 x 30
            // mm, while every other printer draft field is reset.
            val defaultWidth = it.printerLabelWidthDraft.ifBlank { "40" }
            val defaultHeight = it.printerLabelHeightDraft.ifBlank { "30" }
            it.copy(
                printerDraftId = "",
                printerDraftName = "",
                printerDraftConnectionType = "BLUETOOTH_CLASSIC",
                printerDraftModelName = "D11",
                printerDraftModelOneCode = null,
                printerDraftModelSource = null,
                printerDraftProtocol = "AUTO",
                printerDraftSpeedLevel = "AUTO",
                printerDraftDensityLevel = "AUTO",
                printerDraftCopies = "1",
                printerLabelWidthDraft = defaultWidth,
                printerLabelHeightDraft = defaultHeight,
                printerDraftResolutionDpi = "203",
                printerDraftFeedSpeed = "2",
                printerDraftAddress = "",
                printerDraftNote = "",
                printerSetupStep = com.cyribex.ui.PrinterSetupStep.EDITOR,
                errorMessage = null,
            )
        }
    }

    fun editPrinterFlow(printerId: String) {
        selectPrinter(printerId)
        // Applied after selectPrinter returns, so the editor step and cleared error take effect
        // last.
        _uiState.update { it.copy(errorMessage = null, printerSetupStep = com.cyribex.ui.PrinterSetupStep.EDITOR) }
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Only MainViewModel or its supertypes can be requested; any other class throws.
                if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                    return MainViewModel(repository) as T
                }
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
