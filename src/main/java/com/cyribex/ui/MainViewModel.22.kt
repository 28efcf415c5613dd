package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashOperationDetails
import com.cyribex.model.IcashSessionData
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(private val repository: AppRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    private val uiState: StateFlow<MainUiState> = _uiState

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
            }
    }

    private fun applyPaperSizeToPrinterAndTemplate(
        widthMm: Int,
        heightMm: Int,
        oneCode: String,
        sourceLabel: String,
        status: String
    ) {
        // Sizes are clamped to 6..250 mm, so 300 becomes 250 and 0 becomes 6. The same clamped
        // values go to both the template and the printer.
        val width = widthMm.coerceIn(6, 250)
        val height = heightMm.coerceIn(6, 250)
        _uiState.update { state ->
            state.copy(
                errorMessage = null,
                editingTemplateWidthMm = width.toString(),
                editingTemplateHeightMm = height.toString(),
                editingTemplateElements = normalizeTemplateElementsForSize(
                    state.editingTemplateElements,
                    width,
                    height,
                    state
                ),
                editingPrinterWidthMm = width.toString(),
                editingPrinterHeightMm = height.toString(),
                editingPrinterPaperOneCode = oneCode,
                editingPrinterPaperSourceLabel = sourceLabel,
                status = status
            )
        }

        val currentState = uiState.value
        val template = selectedTemplate(currentState)
        if (template != null) {
            val nextElements = normalizeTemplateElementsForSize(
                template.elements,
                width,
                height,
                currentState
            )
            repository.saveTemplate(
                template.copy(
                    widthMm = width,
                    heightMm = height,
                    elements = nextElements,
                    paperOneCode = oneCode,
                    paperSourceLabel = sourceLabel
                )
            )
            // State is reloaded after saving, so the template list matches what the repository
            // holds.
            val persisted = repository.loadStoredData()
            _uiState.update {
                it.copy(
                    templates = persisted.templates,
                    selectedTemplateId = template.id,
                    editingTemplateId = template.id,
                    editingTemplateWidthMm = width.toString(),
                    editingTemplateHeightMm = height.toString(),
                    editingTemplateElements = nextElements,
                    selectedTemplateElementId = nextElements.firstOrNull()?.id
                ).let { updated -> updated.copy(availableBindingKeys = availableBindingKeysFor(updated)) }
            }
        }

        // This runs whether or not a template is selected. It does nothing when no printer is
        // selected.
        syncSelectedPrinterPaperSize(width, height, sourceLabel, oneCode)
    }

    private fun syncSelectedPrinterPaperSize(
        widthMm: Int,
        heightMm: Int,
        sourceLabel: String?,
        oneCode: String? = null
    ) {
        val printer = selectedPrinter(uiState.value) ?: return
        val nextPrinter = printer.copy(
            paperWidthMm = widthMm,
            paperHeightMm = heightMm,
            paperOneCode = oneCode ?: printer.paperOneCode,
            paperSourceLabel = sourceLabel
        )
        repository.savePrinter(nextPrinter)
        val persisted = repository.loadStoredData()
        _uiState.update {
            it.copy(
                printers = persisted.printers,
                selectedPrinterId = nextPrinter.id,
                editingPrinterWidthMm = widthMm.toString(),
                editingPrinterHeightMm = heightMm.toString(),
                editingPrinterPaperOneCode = nextPrinter.paperOneCode.orEmpty(),
                editingPrinterPaperSourceLabel = nextPrinter.paperSourceLabel.orEmpty()
            )
        }
    }

    // Tries each operation type / status combination until one returns sale items.
    private suspend fun loadOperationDetailsWithFallbacks(
        session: IcashSessionData,
        operId: Int,
        operationType: String?,
        itemStatus: String?
    ): Result<IcashOperationDetails> {
        // A non-blank type is tried first, then with no type; a blank or null type becomes "Sell".
        // Example: "Refund" gives ["Refund", null] and null gives ["Sell", null].
        val typeCandidates = (listOfNotNull(
            operationType?.takeIf { it.isNotBlank() },
            operationType?.takeIf { it.isNotBlank() }.orEmpty().ifBlank { "Sell" }
        ) + listOf<String?>(null)).distinct()
        // Blank statuses are dropped, and null (no status filter) stays as the last attempt.
        val statusCandidates = listOf<String?>(
            itemStatus,
            *statusOperationRequestVariants(itemStatus.orEmpty()).toTypedArray(),
            normalizeOperationStatus(itemStatus).uppercase(Locale.ROOT),
            null
        ).filter { it == null || it.isNotBlank() }.distinct()
        val candidates = typeCandidates
            .flatMap { type -> statusCandidates.map { status -> type to status } }
            .ifEmpty { statusCandidates.map { null to it } }

        var lastError: Throwable? = null
        candidates.forEach { (type, status) ->
            val result = runCatching { repository.loadOperationDetails(session, operId, type, status) }
            // A successful response with no sale items counts as a miss, and the next candidate is
            // tried.
            if (result.getOrNull()?.saleItems?.isNotEmpty() == true) {
                return result
            }
            // A call that succeeds with no sale items sets lastError back to null, so a failure is
            // returned only when the final candidate threw.
            lastError = result.exceptionOrNull()
        }
        val error = lastError
        return if (error != null) {
            Result.failure(error)
        } else {
            // If no candidate returns sale items and the final call did not throw, the result is a
            // success with an empty item list.
            Result.success(IcashOperationDetails(operId, operationType.orEmpty(), emptyList()))
        }
    }
}
