package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyribex.label.LabelRenderer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the label-printing screen state, including the sale item selection and the single print
 * job that may run at a time.
 */
class MainViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    private var printJob: Job? = null

    /**
     * An id not among the loaded sales operations is still applied, with null type and status and
     * no preloaded items.
     */
    fun selectSalesOperation(operationId: Int) {
        val op = uiState.value.salesOperations.firstOrNull { it.operationId == operationId }
        applyOperationToSaleItems(
            operationId = operationId,
            fromSales = true,
            operationType = op?.operationType,
            operationStatus = op?.operationStatus,
            preloadedSaleItems = op?.saleItems.orEmpty()
        )
    }

    /**
     * An id not among the loaded delivery operations is still applied, with null type and status
     * and no preloaded items.
     */
    fun selectDeliveryOperation(operationId: Int) {
        val op = uiState.value.deliveryOperations.firstOrNull { it.operationId == operationId }
        applyOperationToSaleItems(
            operationId = operationId,
            fromSales = false,
            operationType = op?.operationType,
            operationStatus = op?.operationStatus,
            preloadedSaleItems = op?.saleItems.orEmpty()
        )
    }

    /**
     * Selecting sets the copy count to at least 1 and caches the item from the visible list.
     * Deselecting drops both. Printing reads this cache first, so a selection survives the visible
     * list being cleared. An id missing from the visible list is selected without a cached item.
     */
    fun toggleSaleItemSelection(itemId: Int) {
        _uiState.update { state ->
            val updatedSelected = state.selectedSaleItemIds.toMutableSet().apply {
                if (contains(itemId)) remove(itemId) else add(itemId)
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                if (updatedSelected.contains(itemId)) {
                    val currentCopies = this[itemId] ?: 1
                    this[itemId] = currentCopies.coerceAtLeast(1)
                } else {
                    remove(itemId)
                }
            }
            val updatedSelectedSaleItems = state.selectedSaleItemsById.toMutableMap().apply {
                if (updatedSelected.contains(itemId)) {
                    state.saleItems.firstOrNull { item -> item.saleItemId == itemId }?.let { item ->
                        this[itemId] = item
                    }
                } else {
                    remove(itemId)
                }
            }
            // With a selection and no operation loaded, the visible search results are dropped
            val shouldClearVisibleList = updatedSelected.isNotEmpty() && state.activeOperationLoadSource == OperationLoadSource.NONE
            val refreshedSaleItems = if (shouldClearVisibleList) emptyList() else state.saleItems
            val refreshedTotalSaleItems = if (shouldClearVisibleList) 0 else state.totalSaleItems
            val refreshedHasSearched = if (shouldClearVisibleList) false else state.hasSubmittedSaleItemsSearch
            state.copy(
                saleItems = refreshedSaleItems,
                totalSaleItems = refreshedTotalSaleItems,
                hasSubmittedSaleItemsSearch = refreshedHasSearched,
                previewBitmap = if (shouldClearVisibleList) null else state.previewBitmap,
                selectedSaleItemIds = updatedSelected,
                saleItemCopies = updatedCopies,
                selectedSaleItemsById = updatedSelectedSaleItems
            )
        }
    }

    /**
     * This only adds items: earlier selections stay, and existing copy counts are kept, raised to
     * at least 1.
     */
    fun selectAllVisibleSaleItems() {
        _uiState.update { state ->
            val visibleIds = state.saleItems.map { it.saleItemId }
            val updatedSelected = state.selectedSaleItemIds.toMutableSet().apply {
                visibleIds.forEach { add(it) }
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                visibleIds.forEach { itemId ->
                    val currentCopies = this[itemId] ?: 1
                    this[itemId] = currentCopies.coerceAtLeast(1)
                }
            }
            val updatedSelectedSaleItems = state.selectedSaleItemsById.toMutableMap().apply {
                state.saleItems.forEach { item -> this[item.saleItemId] = item }
            }
            // With a selection and no operation loaded, the visible search results are dropped
            val shouldClearVisibleList = updatedSelected.isNotEmpty() && state.activeOperationLoadSource == OperationLoadSource.NONE
            val refreshedSaleItems = if (shouldClearVisibleList) emptyList() else state.saleItems
            val refreshedTotalSaleItems = if (shouldClearVisibleList) 0 else state.totalSaleItems
            val refreshedHasSearched = if (shouldClearVisibleList) false else state.hasSubmittedSaleItemsSearch
            state.copy(
                saleItems = refreshedSaleItems,
                totalSaleItems = refreshedTotalSaleItems,
                hasSubmittedSaleItemsSearch = refreshedHasSearched,
                previewBitmap = if (shouldClearVisibleList) null else state.previewBitmap,
                selectedSaleItemIds = updatedSelected,
                saleItemCopies = updatedCopies,
                selectedSaleItemsById = updatedSelectedSaleItems
            )
        }
    }

    /**
     * An empty visible list never counts as all selected. Clearing removes the whole selection,
     * including items that are no longer visible.
     */
    fun toggleSelectAllVisibleSaleItems() {
        val snapshot = uiState.value
        val visibleIds = snapshot.saleItems.map { it.saleItemId }
        val allVisibleSelected = visibleIds.isNotEmpty() && visibleIds.all { snapshot.selectedSaleItemIds.contains(it) }
        if (allVisibleSelected) {
            clearSaleItemSelection()
        } else {
            selectAllVisibleSaleItems()
        }
    }

    fun clearSaleItemSelection() {
        _uiState.update { state ->
            state.copy(
                selectedSaleItemIds = emptySet(),
                saleItemCopies = emptyMap(),
                selectedSaleItemsById = emptyMap()
            )
        }
    }

    /**
     * Unselected ids are ignored. A missing count is treated as 1, so the first increase gives 2.
     */
    fun increaseSaleItemCopies(itemId: Int) {
        _uiState.update { state ->
            if (!state.selectedSaleItemIds.contains(itemId)) {
                return@update state
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                val current = this[itemId] ?: 1
                this[itemId] = current.coerceAtLeast(1) + 1
            }
            state.copy(saleItemCopies = updatedCopies)
        }
    }

    /**
     * The count never drops below 1: 3 becomes 2, and 1 stays 1.
     */
    fun decreaseSaleItemCopies(itemId: Int) {
        _uiState.update { state ->
            if (!state.selectedSaleItemIds.contains(itemId)) {
                return@update state
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                val current = this[itemId] ?: 1
                this[itemId] = (current.coerceAtLeast(1) - 1).coerceAtLeast(1)
            }
            state.copy(saleItemCopies = updatedCopies)
        }
    }

    /**
     * Only items in the visible list can be previewed; any other id returns without a message.
     */
    fun generatePreviewForSaleItem(itemId: Int) {
        val state = uiState.value
        val selectedItem = state.saleItems.firstOrNull { it.saleItemId == itemId } ?: return
        val template = selectedTemplate(state)
        val printer = selectedPrinter(state)
        if (template == null || printer == null) {
            _uiState.update {
                it.copy(errorMessage = "Select both a template and a printer before preview")
            }
            return
        }
        // The preview uses the template without printer normalization and passes none of the
        // per-item overrides that printing passes.
        val preview = LabelRenderer.render(
            template = template,
            saleItem = withSessionFirmFields(state.session, selectedItem),
            selectedStoreName = state.session?.selectedStoreName ?: "Store",
            printerDpi = printer.dpi
        )
        val monochrome = LabelRenderer.toMonochrome(preview)
        _uiState.update { it.copy(previewBitmap = monochrome, errorMessage = null, lastStatus = "Preview ready for ${selectedItem.saleItemName}") }
    }

    fun validateSelectedItemsForPrint(): Boolean {
        val error = printSelectionError(uiState.value)
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error, lastStatus = null) }
            return false
        }
        return true
    }

    /**
     * Everything except the per-label overrides comes from this snapshot, so selection changes
     * made during the job do not affect it.
     */
    fun printSelectedItems() {
        val stateAtStart = uiState.value
        val preError = printSelectionError(stateAtStart)
        if (preError != null) {
            _uiState.update { it.copy(errorMessage = preError, lastStatus = null) }
            return
        }

        // These cannot fail, because printSelectionError returns null only when the session,
        // printer and template are all present.
        val selectedPrinter = checkNotNull(selectedPrinter(stateAtStart))
        val selectedTemplate = checkNotNull(selectedTemplate(stateAtStart))
        val session = checkNotNull(stateAtStart.session)
        val selectedIds = stateAtStart.selectedSaleItemIds.toList()
        val selectedStoreName = session.selectedStoreName ?: "Store"
        // Each selected id counts at least one label. For example, copies of 2 and 3 plus one id
        // with no count gives 6.
        val totalLabels = selectedIds.sumOf { itemId -> (stateAtStart.saleItemCopies[itemId] ?: 1).coerceAtLeast(1) }

        val job = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    errorMessage = null,
                    lastStatus = localized(
                        "Printing started (${selectedIds.size} sale items / $totalLabels labels)...",
                        "Печатът е стартиран (${selectedIds.size} артикула / $totalLabels етикета)..."
                    ),
                    printedCount = 0,
                    printTotalCount = totalLabels
                )
            }

            var printedLabels = 0
            val syncingItemLabels = mutableListOf<Int>()
            try {
                selectedIds.forEach { saleItemId ->
                    val saleItem = stateAtStart.selectedSaleItemsById[saleItemId] ?: stateAtStart.saleItems.firstOrNull { it.saleItemId == saleItemId } ?: return@forEach
                    val templateForPrinter = normalizeTemplateForPrinter(selectedTemplate, selectedPrinter)
                    val copies = (stateAtStart.saleItemCopies[saleItemId] ?: 1).coerceAtLeast(1)
                    var remainingCopies = copies
                    while (remainingCopies > 0) {
                        // Cancellation is checked before every label, so a cancel stops the job
                        // between labels.
                        ensureActive()
                        // The overrides are read from live state for each label, so edits made
                        // during printing apply to later labels.
                        val labelState = _uiState.value
                        val label = LabelRenderer.render(
                            template = templateForPrinter,
                            saleItem = withSessionFirmFields(labelState.session, saleItem),
                            selectedStoreName = selectedStoreName,
                            printerDpi = selectedPrinter.dpi,
                            scannedEpcLabelOverride = labelState.scannedEpcByItemId[saleItemId].orEmpty(),
                            saveLabelOverride = labelState.saveLabelByItemId[saleItemId],
                            packagingTypeOverride = labelState.packagingTypeByItemId[saleItemId],
                            priceVatOverride = labelState.priceVatByItemId[saleItemId],
                            priceNoVatOverride = labelState.priceNoVatByItemId[saleItemId]
                        )
                        val monochrome = LabelRenderer.toMonochrome(label)
                        progressiveBixolonPrinter.printLabel(
                            configuration = selectedPrinter,
                            label = monochrome,
                            forcePrinterLevelStandardDensity = true
                        )
                        printedLabels += 1
                        _uiState.update { state ->
                            val current = state.printedCount.coerceAtLeast(0)
                            state.copy(
                                printedCount = current + 1,
                                lastStatus = localized(
                                    "Printing...",
                                    "Печат..."
                                )
                            )
                        }
                        remainingCopies -= 1
                    }
                    // Only items whose copies have all printed are queued for sync.
                    syncingItemLabels += saleItemId
                }

                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = null,
                        lastStatus = localized(
                            "Printed $printedLabels labels. Syncing...",
                            "Отпечатани $printedLabels етикета. Синхронизация..."
                        )
                    )
                }

                var synced = 0
                // Sync starts only after all printing is done. Each success replaces the matching
                // item in the visible list. A failure leaves the item unchanged and does not
                // advance the counter.
                syncingItemLabels.forEach { saleItemId ->
                    val item = stateAtStart.selectedSaleItemsById[saleItemId] ?: stateAtStart.saleItems.firstOrNull { it.saleItemId == saleItemId } ?: return@forEach
                    ensureActive()
                    val result = syncSaleItemFlag(session, selectedStoreName, item)
                    result.fold(
                        onSuccess = { updated ->
                            _uiState.update {
                                it.copy(
                                    isBusy = true,
                                    saleItems = it.saleItems.map { current -> if (current.saleItemId == updated.saleItemId) updated else current },
                                    lastStatus = localized("Synced ${synced + 1}/${syncingItemLabels.size}", "Синхронизиране ${synced + 1}/${syncingItemLabels.size}")
                                )
                            }
                            synced += 1
                        },
                        onFailure = { }
                    )
                }
            } catch (cancelled: CancellationException) {
                // This handler precedes the Throwable handler so a cancel is reported as cancelled
                // rather than as an error.
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = null,
                        lastStatus = localized("Print cancelled", "Печатът е отказан")
                    )
                }
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: localized("Printing failed", "Печатът е неуспешен")
                    )
                }
            } finally {
                // Unless the status is the cancel message, progress is shown as the full total. In
                // every case it is capped at printTotalCount.
                _uiState.update { finalState ->
                    val completedLabels = if (finalState.lastStatus == localized("Print cancelled", "Печатът е отказан")) {
                        finalState.printedCount
                    } else {
                        finalState.printTotalCount
                    }
                    finalState.copy(
                        isBusy = false,
                        printedCount = completedLabels.coerceAtMost(finalState.printTotalCount),
                        printTotalCount = finalState.printTotalCount
                    )
                }
                // Clearing the job lets the next print pass the already-running check.
                printJob = null
            }
        }

        // This runs after the coroutine body, including its finally block, so on cancel it resets
        // both counters to 0. It also covers a job cancelled before its body started, where the
        // finally block never runs.
        job.invokeOnCompletion { error ->
            if (error is CancellationException) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        printedCount = 0,
                        printTotalCount = 0,
                        lastStatus = localized("Print cancelled", "\u041f\u0435\u0447\u0430\u0442\u044a\u0442 \u0435 \u043e\u0442\u043a\u0430\u0437\u0430\u043d")
                    )
                }
            }
        }

        printJob = job
    }

    /**
     * The checks run in order and the first failing rule's message is returned. The template must
     * match the printer exactly, in both width and height in millimetres.
     */
    private fun printSelectionError(state: MainUiState): String? {
        val selectedPrinter = selectedPrinter(state)
        val selectedTemplate = selectedTemplate(state)
        return when {
            state.session == null || selectedPrinter == null || selectedTemplate == null -> "iCash, printer, and template must be selected"
            state.selectedSaleItemIds.isEmpty() -> "Select at least one sale item"
            selectedTemplate.elements.none { it.visible } -> "Template must contain at least one visible element"
            selectedTemplate.labelWidthMm != selectedPrinter.labelWidthMm || selectedTemplate.labelHeightMm != selectedPrinter.labelHeightMm -> "Template size must match active printer paper size before printing"
            // Only one print job may be active at a time.
            printJob?.isActive == true -> "A print job is already running"
            else -> null
        }
    }

    /**
     * Cancellation takes effect at the next ensureActive check or suspension point inside the job.
     */
    fun cancelPrinting() {
        printJob?.cancel()
    }

}
