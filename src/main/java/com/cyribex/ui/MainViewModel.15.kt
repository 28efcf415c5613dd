package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(private val repository: AppRepository) : ViewModel() {

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked. This factory returns a MainViewModel for any requested
                // class, so it should only be asked for MainViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MainViewModel(repository) as T
            }
    }

    // Monotonically increasing counter to detect stale operation load responses.
    // If two tabs are switched rapidly, only the last request's result is applied.
    private var operationLoadRequestVersion = 0L

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    fun clearMessages() {
        // Both messages are cleared in a single update, so observers never see one cleared without
        // the other.
        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = null
            )
        }
    }

    /**
     * The language is read when this is called. For example, done = 3 and total = 10 in English
     * gives "Printing 3/10".
     */
    internal fun printProgressMessage(done: Int, total: Int): String =
        localized("Printing $done/$total", "\u041F\u0435\u0447\u0430\u0442 $done/$total")

    internal fun printCompleteMessage(
        printedLabels: Int,
        printedItems: Int,
        skippedCount: Int,
        returnedToAllSaleItems: Boolean
    ): String = when {
        // The returned-to-all-sale-items case takes priority, and its messages omit printedItems.
        // In every branch the skipped count is mentioned only when it is above 0.
        returnedToAllSaleItems -> when {
            skippedCount > 0 -> localized(
                "Printed $printedLabels label(s), skipped $skippedCount item(s). Returned to all sale items.",
                "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430, \u043F\u0440\u043E\u043F\u0443\u0441\u043D\u0430\u0442\u0438 $skippedCount \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430. \u0412\u044A\u0440\u043D\u0430\u0442\u043E \u043A\u044A\u043C \u0432\u0441\u0438\u0447\u043A\u0438 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438."
            )
            else -> localized(
                "Printed $printedLabels label(s). Returned to all sale items.",
                "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430. \u0412\u044A\u0440\u043D\u0430\u0442\u043E \u043A\u044A\u043C \u0432\u0441\u0438\u0447\u043A\u0438 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438."
            )
        }
        skippedCount > 0 -> localized(
            "Printed $printedLabels label(s) from $printedItems item(s), skipped $skippedCount item(s)",
            "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430 \u043E\u0442 $printedItems \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430, \u043F\u0440\u043E\u043F\u0443\u0441\u043D\u0430\u0442\u0438 $skippedCount \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430"
        )
        else -> localized(
            "Printed $printedLabels label(s) from $printedItems item(s)",
            "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430 \u043E\u0442 $printedItems \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430"
        )
    }

    private fun localized(en: String, bg: String): String {
        // Any tag other than exactly "bg" falls back to English, including null and regional tags
        // such as "bg-BG".
        return if (_uiState.value.appLanguageTag == "bg") bg else en
    }

    // Fetches one page for a single operation type tab and applies the result to that tab's state.
    private fun loadOperationsByType(
        operationType: String,
        operationStatuses: Set<String>,
        forSales: Boolean,
        sortByCreationDate: Boolean = false,
        pageIndex: Int = 0
    ) {
        // With no session nothing is launched and no loading flag is set. Only the error message
        // changes.
        val session = _uiState.value.session ?: run {
            _uiState.update { it.copy(errorMessage = "Connect iCash first") }
            return
        }
        // The sale and delivery tabs share one version counter, so a newer load for either tab
        // makes any older pending load stale.
        viewModelScope.launch {
            // Assign a version before spawning I/O.
            // After the fetch completes we discard the result if a newer request has been issued,
            // preventing a slow response from overwriting a newer one.
            val requestVersion = ++operationLoadRequestVersion
            // Negative page indexes are clamped, so -3 loads page 0. The clamped value is also the
            // page index recorded in state.
            val requestedPage = pageIndex.coerceAtLeast(0)
            _uiState.update {
                if (forSales) {
                    it.copy(
                        isLoadingSaleOperations = true,
                        errorMessage = null,
                        saleOperationsPageIndex = requestedPage
                    )
                } else {
                    it.copy(
                        isLoadingDeliveryOperations = true,
                        errorMessage = null,
                        deliveryOperationsPageIndex = requestedPage
                    )
                }
            }

            runCatching {
                loadOperationsPageByType(
                    session = session,
                    operationType = operationType,
                    operationStatuses = operationStatuses,
                    sortByCreationDate = sortByCreationDate,
                    pageIndex = requestedPage
                )
            }
                .onSuccess { result ->
                    // Skip stale response.
                    if (requestVersion != operationLoadRequestVersion) return@onSuccess
                    _uiState.update {
                        if (forSales) {
                            // These status and error texts are always English and do not go
                            // through localized.
                            it.copy(
                                errorMessage = null,
                                statusMessage = "Loaded ${result.operations.size} sale operation(s)",
                                saleOperations = result.operations,
                                saleOperationsTotalRows = result.totalRecords,
                                saleOperationsHasNextPage = result.hasNextPage,
                                selectedSalesOperationId = it.selectedSalesOperationId?.takeIf { id ->
                                    result.operations.any { op -> op.operationId == id }
                                }
                            )
                        } else {
                            it.copy(
                                errorMessage = null,
                                statusMessage = "Loaded ${result.operations.size} delivery operation(s)",
                                deliveryOperations = result.operations,
                                deliveryOperationsTotalRows = result.totalRecords,
                                deliveryOperationsHasNextPage = result.hasNextPage,
                                selectedDeliveryOperationId = it.selectedDeliveryOperationId?.takeIf { id ->
                                    result.operations.any { op -> op.operationId == id }
                                }
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (requestVersion != operationLoadRequestVersion) return@onFailure
                    // Clear operations only for the failing tab.
                    _uiState.update {
                        if (forSales) {
                            // Total rows becomes null rather than 0, and the next-page flag
                            // becomes false, so the failed tab shows no paging.
                            it.copy(
                                errorMessage = "Failed to load sale operations: ${error.message}",
                                statusMessage = null,
                                saleOperations = emptyList(),
                                saleOperationsTotalRows = null,
                                saleOperationsHasNextPage = false,
                                selectedSalesOperationId = null
                            )
                        } else {
                            it.copy(
                                errorMessage = "Failed to load delivery operations: ${error.message}",
                                statusMessage = null,
                                deliveryOperations = emptyList(),
                                deliveryOperationsTotalRows = null,
                                deliveryOperationsHasNextPage = false,
                                selectedDeliveryOperationId = null
                            )
                        }
                    }
                }
            // Only the latest request clears its loading flag. A request superseded by any newer
            // load, for either tab, returns here and leaves both flags as they are.
            if (requestVersion != operationLoadRequestVersion) return@launch
            // Clear the loading flag of this tab.
            _uiState.update {
                if (forSales) {
                    it.copy(isLoadingSaleOperations = false)
                } else {
                    it.copy(isLoadingDeliveryOperations = false)
                }
            }
        }
    }

}
