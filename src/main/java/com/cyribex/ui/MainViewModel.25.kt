package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import com.cyribex.model.SaleItem
import com.cyribex.printer.NiimbotModelCatalog
import com.cyribex.printer.NiimbotPrintTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.ceil

// Resolves sale items, merges session firm fields into sale items, and builds
// the runtime printer profile and selected label template from the UI state.
class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    private val OPERATION_NAME = "AppGetSaleItemImageWDC"
    private var credentialsDraftDetached: Boolean = false

    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    private suspend fun fetchSaleItemById(
        session: IcashSessionData?,
        saleItemId: Int,
    ): SaleItem? {
        // Non-positive IDs return null without querying the repository.
        if (saleItemId <= 0) return null
        // Any failure while loading, such as network or parsing, gives null rather than throwing.
        val items = runCatching {
            repository.loadSaleItems(
                session = session,
                searchText = saleItemId.toString(),
                searchByColumn = "SaleItemID",
                orderByColumn = "SaleItemName",
                ascending = true,
                from = 0,
                limit = 10,
            ).items
        }.getOrNull() ?: return null

        // The search text can match more than the exact ID, so only an item whose saleItemId
        // equals the request is accepted.
        return items.firstOrNull { it.saleItemId == saleItemId }
    }

    private fun fallbackSaleItem(saleItemId: Int): SaleItem {
        val fallbackName = "Sale item #$saleItemId"

        return SaleItem(
            saleItemId,
            null,
            null,
            fallbackName,
            null,
            null,
            0.0,
            null,
            "Loaded from operation",
            null,
            null,
            mapOf(
                "SaleItemID" to saleItemId.toString(),
                "SaleItemName" to fallbackName,
            ),
        )
    }

    internal fun withSessionFirmFields(session: IcashSessionData?, saleItem: SaleItem): SaleItem {
        if (session == null) return saleItem
        val firmFields = session.firmFields ?: return saleItem
        // When the session has firm fields but all are blank, the original item is returned.
        if (firmFields.values.all { it.isBlank() }) return saleItem

        val enriched = saleItem.rawFields.toMutableMap()
        var changed = false

        FIRM_FIELD_KEYS.forEach { key ->
            val currentValue = enriched[key]
                ?: enriched.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

            // Only missing or blank values are filled, so values already on the sale item always
            // win over session values.
            if (currentValue.isNullOrBlank()) {
                val firmValue = firmFields[key]
                    ?: firmFields.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

                val trimmedFirmValue = firmValue?.trim().orEmpty()
                if (trimmedFirmValue.isNotBlank()) {
                    // The value is stored under the FIRM_FIELD_KEYS spelling, even when the blank
                    // entry was found under another casing.
                    enriched[key] = trimmedFirmValue
                    changed = true
                }
            }
        }

        // The original instance is returned when nothing was filled.
        return if (changed) saleItem.copy(rawFields = enriched) else saleItem
    }

    private fun quantityToCopies(quantity: Double): Int {
        // Rounds partial quantities up, so 2.1 gives 3 copies; zero or negative quantities still
        // print 1 copy.
        return ceil(quantity).toInt().coerceAtLeast(1)
    }

    private fun selectedPrinter(state: MainUiState): PrinterProfile? {
        // An unknown or unset selection falls back to the first printer. The result is null only
        // when the list is empty.
        return state.printers.firstOrNull { it.id == state.selectedPrinterId } ?: state.printers.firstOrNull()
    }

    private fun runtimePrinterProfile(state: MainUiState): PrinterProfile? {
        val selected = selectedPrinter(state)
        val mac = state.printerMacDraft.trim().ifBlank { selected?.macAddress.orEmpty() }
        // A printer profile cannot be built without a MAC address from the draft or the selected
        // printer.
        if (mac.isBlank()) return null

        val printerName = state.printerNameDraft.ifBlank { selected?.printerName.orEmpty() }
        // A selected printer's saved model takes precedence over the model draft.
        val requestedModel = selected?.printerModel ?: state.printerModelDraft
        val resolvedPrinterModel = resolveAutoModel(
            printerName = printerName,
            fallbackModel = requestedModel,
        )
        // Drafts that do not parse as integers fall back to the selected printer, then to a 40×30
        // mm label at 203 dpi with density 2.
        val requestedWidth = state.printerLabelWidthDraft.toIntOrNull() ?: selected?.labelWidthMm ?: 40
        val requestedHeight = state.printerLabelHeightDraft.toIntOrNull() ?: selected?.labelHeightMm ?: 30
        val resolvedDpi = state.printerDpiDraft.toIntOrNull() ?: selected?.dpi ?: 203
        val requestedDensity = state.printerDensityDraft.toIntOrNull() ?: selected?.density ?: 2

        val resolvedTaskMode = state.printerTaskModeDraft.enumValueOrDefault(selected?.taskMode ?: PrinterTaskMode.AUTO)
        // The manual task draft is read only in MANUAL mode. Otherwise the catalog resolves the
        // task from the model and protocol version.
        val requestedTask = if (resolvedTaskMode == PrinterTaskMode.MANUAL) {
            NiimbotPrintTask.fromPersisted(state.printerTaskDraft)
        } else {
            NiimbotPrintTask.AUTO
        }
        val requestedProtocolVersion = state.printerProtocolVersionDraft ?: selected?.protocolVersion
        val resolvedPrintTask = NiimbotModelCatalog.resolvePrintTask(
            resolvedPrinterModel,
            requestedTask,
            requestedProtocolVersion,
        ).name

        // Without a selected printer, a new profile is built from the drafts. paperOneCode and
        // paperSourceLabel then stay null.
        return (selected ?: PrinterProfile(
            printerName = state.printerNameDraft.trim().ifBlank { "NIIMBOT" },
            macAddress = mac,
        )).copy(
            printerName = state.printerNameDraft.trim().ifBlank { selected?.printerName ?: "NIIMBOT" },
            macAddress = mac,
            transportKind = state.printerTransportDraft.enumValueOrDefault(selected?.transportKind ?: PrinterTransportKind.BLUETOOTH_CLASSIC),
            printerModel = resolvedPrinterModel,
            printerModelId = state.printerModelIdDraft ?: selected?.printerModelId,
            protocolVersion = state.printerProtocolVersionDraft ?: selected?.protocolVersion,
            taskMode = resolvedTaskMode,
            printTask = resolvedPrintTask,
            labelTypeMode = state.printerLabelTypeModeDraft.enumValueOrDefault(selected?.labelTypeMode ?: PrinterLabelTypeMode.AUTO),
            manualLabelType = state.printerManualLabelTypeDraft.toIntOrNull() ?: selected?.manualLabelType ?: 1,
            labelWidthMm = requestedWidth,
            labelHeightMm = requestedHeight,
            dpi = resolvedDpi,
            density = NiimbotModelCatalog.clampDensity(
                model = resolvedPrinterModel,
                requestedDensity = requestedDensity,
            ),
            paperOneCode = selected?.paperOneCode,
            paperSourceLabel = selected?.paperSourceLabel,
        )
    }

    private fun resolveAutoModel(
        printerName: String,
        fallbackModel: String?,
    ): String {
        // A model detected from the device name overrides the requested model. If neither is
        // usable, "D11" is used.
        val detected = NiimbotModelCatalog.detectModelFromDeviceName(printerName)
        if (detected != null) return detected

        fallbackModel?.trim()?.takeIf { it.isNotBlank() }?.let { fallback ->
            return fallback
        }

        return "D11"
    }

    private inline fun <reified T : Enum<T>> String.enumValueOrDefault(default: T): T {
        // Matches enum names case-insensitively. Blank or unknown text yields the default.
        return enumValues<T>().firstOrNull { it.name.equals(this, ignoreCase = true) } ?: default
    }

    private fun selectedTemplate(state: MainUiState): LabelTemplate? {
        return state.templates.firstOrNull { it.id == state.selectedTemplateId } ?: state.templates.firstOrNull()
    }

    companion object {
        const val TEST_SALE_ITEM_ID: Int = 178583
        const val TEST_PRODUCT_ID: Int = TEST_SALE_ITEM_ID
        private const val DEFAULT_TEST_QUANTITY: Double = 3.0

        fun factory(repository: AppRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Returns MainViewModel whatever modelClass is requested.
                    return MainViewModel(repository) as T
                }
            }
        }
    }
}
