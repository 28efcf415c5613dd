package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyribex.model.IcashOperationSaleItem
import com.cyribex.model.IcashSessionData
import com.cyribex.model.SaleItem
import com.cyribex.model.SetupStage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // Loads the rows of the chosen operation and preselects their sale items with copy counts.
    private fun applyOperationToSaleItems(
        operationId: Int,
        fromSales: Boolean,
        operationType: String?,
        operationStatus: String?,
        preloadedSaleItems: List<IcashOperationSaleItem>,
    ) {
        // The session is read once here, and the coroutine keeps using this value even if the
        // state changes later.
        val session = uiState.value.session
        if (session == null) {
            _uiState.update { it.copy(errorMessage = "Connect iCash first") }
            return
        }
        if (!uiState.value.workflowState.canOpenSaleItems) {
            _uiState.update { it.copy(errorMessage = "Complete setup before loading operation items") }
            return
        }
        _uiState.update {
            if (fromSales) {
                it.copy(errorMessage = null, selectedSalesOperationId = operationId)
            } else {
                it.copy(errorMessage = null, selectedDeliveryOperationId = operationId)
            }
        }

        viewModelScope.launch {
            setLoading(true)

            val operationResult = loadOperationDetailsWithFallbacks(
                session = session,
                operationId = operationId,
                operationType = operationType ?: if (fromSales) "Sell" else "Delivery",
                operationStatus = operationStatus,
            )
            // Every early exit clears the loading flag before returning.
            if (operationResult.isFailure) {
                val e = operationResult.exceptionOrNull()
                _uiState.update {
                    it.copy(
                        errorMessage = "Failed to load operation details: ${e?.message}",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }
            val operation = operationResult.getOrThrow()
            // If the detail load returns no sale items, the rows passed in by the caller are used
            // instead.
            val operationItems = operation.saleItems.ifEmpty { preloadedSaleItems }

            if (operationItems.isEmpty()) {
                _uiState.update {
                    it.copy(
                        errorMessage = "Selected operation does not contain items",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }

            // Quantities are summed per sale item, so duplicate rows merge into one entry: rows
            // for item 5 with 2.0 and 1.5 give 3.5 before conversion to copies. The linked map
            // keeps the order in which items first appear.
            val requestedQuantityById = linkedMapOf<Int, Double>()
            operationItems.forEach { item ->
                requestedQuantityById[item.saleItemId] = (requestedQuantityById[item.saleItemId] ?: 0.0) + item.quantity
            }

            val currentCatalog = uiState.value.saleItems.associateBy { it.saleItemId }.toMutableMap()
            val resolvedCatalog = mutableListOf<SaleItem>()
            val preselectedCopiesByItem = linkedMapOf<Int, Int>()
            val preselectedItemsById = linkedMapOf<Int, SaleItem>()

            // Each item comes from the current catalog first, then a fetch by id, then a fallback,
            // so every requested id gets an entry.
            requestedQuantityById.forEach { (saleItemId, totalQuantity) ->
                val saleItem = currentCatalog[saleItemId]
                    ?: fetchSaleItemById(session, saleItemId)
                    ?: fallbackSaleItem(saleItemId)
                val saleItemWithFirmData = withSessionFirmFields(session, saleItem)
                currentCatalog[saleItemId] = saleItemWithFirmData
                resolvedCatalog += saleItemWithFirmData
                preselectedItemsById[saleItemId] = saleItemWithFirmData
                preselectedCopiesByItem[saleItemId] = quantityToCopies(totalQuantity)
            }

            val selectedIds = resolvedCatalog.map { it.saleItemId }.toSet()
            // Templates, the print queue, progress and print errors are all reset, so nothing from
            // an earlier print run carries over to the new selection.
            _uiState.update {
                val updated = it.copy(
                    errorMessage = null,
                    statusMessage = "Selected ${resolvedCatalog.size} item(s) from operation #$operationId",
                    setupStage = SetupStage.SALE_ITEMS,
                    templates = emptyList(),
                    selectedTemplateId = 0,
                    printedCopies = 0,
                    printQueue = emptyList(),
                    printedLabels = emptyList(),
                    printProgressCurrent = 0,
                    printProgressTotal = 0,
                    lastPrintError = null,
                    lastPrintMessage = null,
                    isPrinting = false,
                    isPrintCancelled = false,
                    selectedSalesOperationId = null,
                    selectedDeliveryOperationId = null,
                    operationLoadSource = OperationLoadSource.NONE,
                    loadedOperationId = null,
                    selectedSaleItemIds = selectedIds,
                    selectedSaleItemCopies = preselectedCopiesByItem,
                    selectedSaleItemById = preselectedItemsById,
                    isOperationFlowReady = false,
                    operationCompatibilityWarning = null,
                )
                // Binding keys are derived from the already-updated state, so they reflect the new
                // selection.
                updated.copy(availableBindingKeys = availableBindingKeysFor(updated))
            }
            setLoading(false)
        }
    }
}
