package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.label.LabelRenderer
import com.cyribex.model.SaleItem
import com.cyribex.model.SetupStage
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.WorkflowState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

class MainViewModel(
    internal val repository: AppRepository
) : ViewModel() {
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private var saleItemsRequestVersion = 0L

    companion object {
        /**
         * Every modelClass gets a MainViewModel, so this factory only fits requests for that type.
         */
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MainViewModel(repository) as T
            }
    }

    /**
     * Defaults come first, then baseline, provided and row keys. distinct() keeps the first
     * occurrence, and keys outside the allowed set are dropped.
     */
    private fun mergeSaleItemFieldKeys(
        items: List<SaleItem>,
        extraKeys: List<String>,
        baselineKeys: List<String>
    ): List<String> {
        val baseline = baselineKeys.mapNotNull(::sanitizeBindingKey)
        val provided = extraKeys.mapNotNull(::sanitizeBindingKey)
        val fromRows = items.flatMap { it.rawFields.keys }
            .mapNotNull(::sanitizeBindingKey)
        return (DEFAULT_SALE_ITEM_FIELDS + baseline + provided + fromRows).distinct()
    }

    private fun normalizeBindingKey(value: String?): String? =
        value?.trim().orEmpty().takeIf { it.isNotBlank() }

    private fun sanitizeBindingKey(value: String?): String? =
        normalizeBindingKey(value)?.takeIf { it in ALLOWED_SALE_ITEM_FIELD_SET }

    private fun sanitizeBindingValue(value: String?): String? =
        sanitizeBindingKey(value)

    /**
     * A blank or disallowed draft becomes "SaleItemName".
     */
    private fun normalizeBindingDraft(draftBinding: String): String =
        sanitizeBindingValue(draftBinding.trim()) ?: "SaleItemName"

    /**
     * The first matching branch wins, so a key containing both "barcode" and "price" becomes
     * BARCODE, and a key containing "name" is matched before the store branch.
     */
    private fun inferElementTypeFromBinding(binding: String?): TemplateElementType {
        val key = binding?.trim().orEmpty()
        return when {
            key.isBlank() -> TemplateElementType.DYNAMIC_TEXT
            key.equals("SaleItemBarcode", ignoreCase = true) ||
                key.equals("SaleItemBarcodeBarcode", ignoreCase = true) ||
                key.contains("barcode", ignoreCase = true) -> TemplateElementType.BARCODE
            key.equals("SaleItemSellPrice", ignoreCase = true) ||
                key.contains("price", ignoreCase = true) -> TemplateElementType.PRICE
            key.equals("SaleItemInventoryID", ignoreCase = true) ||
                key.contains("inventory", ignoreCase = true) ||
                key.contains("sku", ignoreCase = true) -> TemplateElementType.SKU
            key.equals("SaleItemName", ignoreCase = true) ||
                key.contains("name", ignoreCase = true) -> TemplateElementType.PRODUCT_NAME
            key.equals("SaleItemComment", ignoreCase = true) ||
                key.contains("description", ignoreCase = true) ||
                key.contains("comment", ignoreCase = true) -> TemplateElementType.DESCRIPTION
            key.equals("SaleItemCashRegisterName", ignoreCase = true) ||
                key.contains("store", ignoreCase = true) -> TemplateElementType.STORE
            else -> TemplateElementType.DYNAMIC_TEXT
        }
    }

    /**
     * Falls back to 40 x 30 mm and to the selected printer's dpi, then the draft dpi, then 203.
     * Each side is at least 64 px, so clamping always has room.
     */
    private fun labelBounds(state: MainUiState): Pair<Int, Int> {
        val widthMm = state.editingTemplateWidthMm.toIntOrNull() ?: 40
        val heightMm = state.editingTemplateHeightMm.toIntOrNull() ?: 30
        val dpi = (selectedPrinter(state)?.dpi ?: state.printerDpiDraft.toIntOrNull() ?: 203)
        val labelWidth = LabelRenderer.mmToPx(widthMm, dpi).coerceAtLeast(64)
        val labelHeight = LabelRenderer.mmToPx(heightMm, dpi).coerceAtLeast(64)
        return labelWidth to labelHeight
    }

    /**
     * Keeps the element's top-left corner inside the label and shrinks its size to fit. For a 320
     * px wide label, x = 400 with width 50 becomes x = 319 with width 1.
     */
    private fun clampElementToLabel(element: TemplateElement, state: MainUiState): TemplateElement {
        val (labelWidth, labelHeight) = labelBounds(state)
        val clampedX = element.x.coerceIn(0, (labelWidth - 1).coerceAtLeast(0))
        val clampedY = element.y.coerceIn(0, (labelHeight - 1).coerceAtLeast(0))
        val maxWidthFromX = (labelWidth - clampedX).coerceAtLeast(1)
        val maxHeightFromY = (labelHeight - clampedY).coerceAtLeast(1)
        val clampedWidth = element.width.coerceIn(1, maxWidthFromX)
        val clampedHeight = element.height.coerceIn(1, maxHeightFromY)
        return element.copy(
            x = clampedX,
            y = clampedY,
            width = clampedWidth,
            height = clampedHeight
        )
    }

    private fun canOpenStage(stage: SetupStage, workflow: WorkflowState): Boolean {
        return when (stage) {
            SetupStage.ICASH -> true
            SetupStage.PRINTER -> workflow.canOpenPrinterSetup
            SetupStage.TEMPLATE -> workflow.canOpenTemplateEditor
            SetupStage.LOAD_FROM_SALES,
            SetupStage.LOAD_FROM_DELIVERIES,
            SetupStage.SALE_ITEMS,
            SetupStage.PRINT -> workflow.canOpenSaleItems
        }
    }

    private fun stageLockMessage(stage: SetupStage): String {
        return when (stage) {
            SetupStage.ICASH -> "iCash setup is always available"
            SetupStage.PRINTER -> "Complete iCash login + /get-stores validation first"
            SetupStage.TEMPLATE -> "Add and test at least one printer first"
            SetupStage.LOAD_FROM_SALES,
            SetupStage.LOAD_FROM_DELIVERIES,
            SetupStage.SALE_ITEMS,
            SetupStage.PRINT -> "Create at least one template first"
        }
    }

    /**
     * Keeps the active stage while it is unlocked. Otherwise it falls back to TEMPLATE at most,
     * never to a sale-items or print stage.
     */
    private fun fallbackStageFor(state: MainUiState): SetupStage {
        return when {
            canOpenStage(state.activeStage, state.workflowState) -> state.activeStage
            state.workflowState.canOpenTemplateEditor -> SetupStage.TEMPLATE
            state.workflowState.canOpenPrinterSetup -> SetupStage.PRINTER
            else -> SetupStage.ICASH
        }
    }

    /**
     * On start, the furthest unlocked stage is opened.
     */
    private fun startupStageFor(state: MainUiState): SetupStage {
        return when {
            state.workflowState.canOpenSaleItems -> SetupStage.SALE_ITEMS
            state.workflowState.canOpenTemplateEditor -> SetupStage.TEMPLATE
            state.workflowState.canOpenPrinterSetup -> SetupStage.PRINTER
            else -> SetupStage.ICASH
        }
    }

    private fun setLoading(value: Boolean) {
        _uiState.update { it.copy(isLoading = value) }
    }

    /**
     * Returns before any loading change when there is no session, sale items are locked, or the
     * search text is blank, so those cases never flip isLoading.
     */
    private suspend fun loadSaleItemsInternal(force: Boolean = false) {
        val current = _uiState.value
        val activeSession = current.session ?: return
        if (!current.workflowState.canOpenSaleItems) return
        if (current.saleItemsSearch.isBlank()) return
        // The counter is bumped before the suspend call so any search started while this one waits
        // sees a higher version.
        val requestVersion = saleItemsRequestVersion + 1
        saleItemsRequestVersion = requestVersion
        setLoading(true)
        val result = runCatching {
            repository.searchSaleItems(
                session = activeSession,
                search = current.saleItemsSearch.trim(),
                sort = current.saleItemsSort,
                ascending = current.saleItemsAscending,
                pageSize = 10
            )
        }
        // A newer search has started; its outcome owns the state.
        if (requestVersion != saleItemsRequestVersion) return
        result.onSuccess { response ->
            _uiState.update { currentState ->
                val selectedIds = currentState.selectedSaleItemIds.toSet()
                // Selected items on this page are replaced with fresh copies, and selected items
                // from other pages stay in the map as they were.
                val mappedItems = response.items.map { item -> withSessionFirmFields(currentState.session, item) }
                val mergedMap = currentState.selectedSaleItemsById.toMutableMap()
                mappedItems.forEach { item ->
                    if (item.saleItemId in selectedIds) mergedMap[item.saleItemId] = item
                }
                currentState.copy(
                    errorMessage = null,
                    statusMessage = "Found ${response.items.size} of ${response.totalRecords} item(s)",
                    saleItems = mappedItems,
                    totalRecords = response.totalRecords,
                    saleItemsScrollIndex = 0,
                    selectedSaleItemsById = mergedMap,
                    saleItemsLoaded = true,
                    previewSaleItem = null
                ).let { updated ->
                    updated.copy(
                        availableBindingKeys = availableBindingKeysFor(updated)
                    )
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                return@onFailure
            }
            _uiState.update { it.copy(errorMessage = "Sale items request failed: ${error.message}") }
        }
        // A superseded request leaves isLoading alone, because the newer request still running
        // will clear it when it finishes.
        if (requestVersion == saleItemsRequestVersion) {
            setLoading(false)
        }
    }
}
