package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.model.SetupStage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState
    private var saleItemsRefreshJob: Job? = null
    private var operationLoadRequestVersion: Long = 0L

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory returns a MainViewModel whatever modelClass is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
        }
    }

    fun removeTemplate(templateId: String) {
        viewModelScope.launch {
            setLoading(true)
            runCatching {
                repository.removeTemplateAndSyncWithMenu(
                    session = uiState.value.session,
                    templateId = templateId,
                )
            }.onSuccess { result ->
                _uiState.update {
                    // Order matters: binding keys are derived from the state that already holds
                    // the new templates, and the fallback stage from the state that already holds
                    // those keys.
                    it.copy(
                        statusMessage = if (result.removedLocal) "Template removed" else "Template not found",
                        session = result.stored.session ?: it.session,
                        savedTemplates = result.stored.templates,
                        selectedSavedTemplateId = result.stored.selectedTemplateId,
                    ).let { state ->
                        state.copy(currentBindingKeys = availableBindingKeysFor(state))
                    }.let { state ->
                        state.copy(setupStage = fallbackStageFor(state))
                    }
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        errorMessage = "Template remove failed: ${error.message}",
                        statusMessage = null,
                    )
                }
            }
            // Runs after success and failure alike, because runCatching keeps the error from
            // escaping the coroutine.
            setLoading(false)
        }
    }

    /**
     * Any change to the query drops loaded results and returns to page 0, so nothing shown can
     * belong to an older query until it is submitted again.
     */
    fun updateSaleItemsSearch(value: String) {
        _uiState.update {
            it.copy(
                saleItemsSearch = value,
                saleItems = emptyList(),
                totalSaleItems = 0,
                saleItemsPageIndex = 0,
                hasSubmittedSaleItemsSearch = false,
                saleItemsLoadedQuery = null,
            )
        }
    }

    fun updateSaleItemsSearchField(value: String) {
        _uiState.update {
            it.copy(
                saleItemsSearchField = normalizeSaleItemsSearchField(value),
                saleItems = emptyList(),
                totalSaleItems = 0,
                saleItemsPageIndex = 0,
                hasSubmittedSaleItemsSearch = false,
                saleItemsLoadedQuery = null,
            )
        }
    }

    fun updateSaleItemsSort(value: String) {
        _uiState.update {
            it.copy(
                saleItemsSortField = normalizeSaleItemsSortField(value),
                saleItems = emptyList(),
                totalSaleItems = 0,
                saleItemsPageIndex = 0,
                hasSubmittedSaleItemsSearch = false,
                saleItemsLoadedQuery = null,
            )
        }
    }

    fun toggleSaleItemsSortDirection() {
        // Read before the toggle. Only a submitted, non-blank search is re-run; otherwise only the
        // direction flips and results load on the next submit.
        val wasSubmitted = uiState.value.hasSubmittedSaleItemsSearch && uiState.value.saleItemsSearch.isNotBlank()
        _uiState.update { it.copy(saleItemsAscending = !it.saleItemsAscending, saleItemsLoadedQuery = null) }
        if (wasSubmitted) {
            searchSaleItems()
        }
    }

    fun refreshSaleItems() {
        searchSaleItems()
    }

    fun searchSaleItems() {
        // A blank query never starts a load; it clears results and reports an error instead.
        if (uiState.value.saleItemsSearch.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Type a search value first",
                    saleItems = emptyList(),
                    totalSaleItems = 0,
                    hasSubmittedSaleItemsSearch = false,
                    saleItemsLoadedQuery = null,
                )
            }
            return
        }
        // Only one sale-items load runs at a time; a new search cancels the previous one.
        saleItemsRefreshJob?.cancel()
        saleItemsRefreshJob = viewModelScope.launch {
            loadSaleItemsInternal(force = true)
        }
    }

    fun loadSalesOperations(pageIndex: Int = 0) {
        // Negative page requests are clamped to 0.
        val targetPageIndex = pageIndex.coerceAtLeast(0)
        // Earlier request and details are cleared before loading, so none stay visible against the
        // new page.
        _uiState.update {
            it.copy(
                errorMessage = null,
                salesOperationsPageIndex = targetPageIndex,
                loadOperationRequest = null,
                operationDetails = null,
                loadOperationSource = OperationLoadSource.SALES,
            )
        }
        loadOperationsByType(
            operationType = "Sell",
            operationStatuses = SALES_OPERATION_STATUSES,
            forSales = true,
            sortByCreationDate = true,
            pageIndex = targetPageIndex,
        )
    }

    fun loadNextSalesOperationsPage() {
        val current = uiState.value
        // Paging is ignored while a load is running, so one tap cannot start two loads.
        if (!current.salesOperationsHasNextPage || current.isLoadingSalesOperations) return
        loadSalesOperations(current.salesOperationsPageIndex + 1)
    }

    fun loadPreviousSalesOperationsPage() {
        val current = uiState.value
        // Page 0 has no previous page.
        if (current.salesOperationsPageIndex <= 0 || current.isLoadingSalesOperations) return
        loadSalesOperations(current.salesOperationsPageIndex - 1)
    }

    fun loadDeliveryOperations(pageIndex: Int = 0) {
        val targetPageIndex = pageIndex.coerceAtLeast(0)
        _uiState.update {
            it.copy(
                errorMessage = null,
                deliveryOperationsPageIndex = targetPageIndex,
                loadOperationRequest = null,
                operationDetails = null,
                loadOperationSource = OperationLoadSource.DELIVERIES,
            )
        }
        // Deliveries are filtered to status NORMAL only, with the default sort.
        loadOperationsByType(
            operationType = "Delivery",
            operationStatuses = setOf("NORMAL"),
            forSales = false,
            pageIndex = targetPageIndex,
        )
    }

    fun loadNextDeliveryOperationsPage() {
        val current = uiState.value
        if (!current.deliveryOperationsHasNextPage || current.isLoadingDeliveryOperations) return
        loadDeliveryOperations(current.deliveryOperationsPageIndex + 1)
    }

    fun loadPreviousDeliveryOperationsPage() {
        val current = uiState.value
        if (current.deliveryOperationsPageIndex <= 0 || current.isLoadingDeliveryOperations) return
        loadDeliveryOperations(current.deliveryOperationsPageIndex - 1)
    }

    fun closeOperationLoadMode() {
        val previousPage = uiState.value.saleItemsPageIndexBeforeOperation
        // A stored page index marks an operation preview. Only then are the shown items dropped
        // and the earlier page restored.
        val hadOperationPreview = previousPage != null
        // The counter only ever grows, so each close yields a value no earlier operation load
        // could have captured.
        operationLoadRequestVersion += 1L
        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = "Returned to all sale items",
                setupStage = SetupStage.SALE_ITEMS,
                saleItems = if (hadOperationPreview) emptyList() else it.saleItems,
                totalSaleItems = if (hadOperationPreview) 0 else it.totalSaleItems,
                saleItemsPageIndex = previousPage ?: it.saleItemsPageIndex,
                salesOperations = emptyList(),
                deliveryOperations = emptyList(),
                salesOperationsPageIndex = 0,
                deliveryOperationsPageIndex = 0,
                salesOperationsError = null,
                deliveryOperationsError = null,
                salesOperationsHasNextPage = false,
                deliveryOperationsHasNextPage = false,
                loadOperationRequest = null,
                operationDetails = null,
                loadOperationSource = OperationLoadSource.NONE,
                saleItemsPageIndexBeforeOperation = null,
                operationSaleIds = emptySet(),
                operationSaleItemsSnapshot = emptyMap(),
                operationSaleItemQuantities = emptyMap(),
                saleItemsLoadedQuery = null,
            )
        }
    }
}
