/*
 * Holds the app's UI state as one immutable value: the login session and credential drafts, store
 * and printer lists, printer and template editor drafts, sale item search and paging, sales and
 * delivery operation lists, item selection, print progress and the preview image. Text inputs such
 * as label size, DPI and element coordinates stay raw strings, so parsing and validation happen
 * wherever these drafts are read. Every field has a default, so a no-argument instance is the
 * starting state. A change means building a new instance, for example with copy, which also
 * recomputes the derived workflow flags.
 */
package com.cyribex.ui

import android.graphics.Bitmap
import com.cyribex.model.IcashCredentialsDraft
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterProfile
import com.cyribex.model.SaleItem
import com.cyribex.model.SetupStage
import com.cyribex.model.StoreInfo
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import com.cyribex.model.WorkflowState
import com.cyribex.printer.BluetoothPrinterDevice

/**
 * Default drafts describe a 40 by 30 label at 203 DPI and density 2, sent over BLUETOOTH_CLASSIC
 * with AUTO task and label type modes. The element draft defaults to a 200 by 30 box at 8,8 with
 * font size 16, bound to SaleItemName. Nullable ids and counts are null when nothing is chosen or
 * known: no selected printer, template or operation, and no operation row total yet. Selection is
 * held in three Int-keyed collections: a set of ids, a copy count per id and a sale item per id.
 */
data class MainUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val statusMessage: String? = null,
    val setupStage: SetupStage = SetupStage.ICASH,
    val appLanguageTag: String = "en",
    val credentialsDraft: IcashCredentialsDraft = IcashCredentialsDraft(
        baseUrl = "https://v5.icash.bg",
        templateApiBaseUrl = "https://extra.i-cash.bg",
    ),
    val session: IcashSessionData? = null,
    val stores: List<StoreInfo> = emptyList(),
    val printers: List<PrinterProfile> = emptyList(),
    val selectedPrinterId: String? = null,
    val bondedDevices: List<BluetoothPrinterDevice> = emptyList(),
    val isBluetoothEnabled: Boolean = false,
    val isScanningNearbyDevices: Boolean = false,
    val pairingBluetoothAddress: String? = null,
    val printerNameDraft: String = "",
    val printerMacDraft: String = "",
    val printerTransportDraft: String = "BLUETOOTH_CLASSIC",
    val printerModelDraft: String = "D11",
    val printerModelIdDraft: Int? = null,
    val printerProtocolVersionDraft: Int? = null,
    val printerTaskModeDraft: String = "AUTO",
    val printerTaskDraft: String = "AUTO",
    val printerLabelTypeModeDraft: String = "AUTO",
    val printerManualLabelTypeDraft: String = "1",
    val printerLabelWidthDraft: String = "40",
    val printerLabelHeightDraft: String = "30",
    val printerDpiDraft: String = "203",
    val printerDensityDraft: String = "2",
    val printerPaperOneCodeDraft: String = "",
    val printerPaperSourceDraft: String = "",
    val knownPrinterModels: List<String> = KNOWN_NIIMBOT_MODELS,
    val printerTaskOptions: List<String> = PRINTER_TASK_OPTIONS,
    val printerSetupStep: PrinterSetupStep = PrinterSetupStep.LIST,
    val templates: List<LabelTemplate> = emptyList(),
    val selectedTemplateId: String? = null,
    val editingTemplateId: String? = null,
    val editingTemplateName: String = "",
    val editingTemplateWidthMm: String = "40",
    val editingTemplateHeightMm: String = "30",
    val editingTemplateElements: List<TemplateElement> = DEFAULT_TEMPLATE_ELEMENTS,
    val selectedEditingElementId: String? = null,
    val templateBuilderStep: TemplateBuilderStep = TemplateBuilderStep.LIST,
    val availableBindingKeys: List<String> = DEFAULT_SALE_ITEM_FIELDS,
    val elementTypeDraft: TemplateElementType = TemplateElementType.PRODUCT_NAME,
    val elementXDraft: String = "8",
    val elementYDraft: String = "8",
    val elementWidthDraft: String = "200",
    val elementHeightDraft: String = "30",
    val elementFontSizeDraft: String = "16",
    val elementBoldDraft: Boolean = false,
    val elementAlignDraft: TemplateTextAlign = TemplateTextAlign.LEFT,
    val elementBarcodeTypeDraft: TemplateBarcodeType = TemplateBarcodeType.AUTO,
    val elementBindingDraft: String = "SaleItemName",
    val elementStaticTextDraft: String = "",
    val elementStaticTextPositionDraft: TemplateStaticTextPosition = TemplateStaticTextPosition.AFTER,
    val saleItems: List<SaleItem> = emptyList(),
    val totalSaleItems: Int = 0,
    val saleItemsSearch: String = "",
    val saleItemsSearchField: String = "SaleItemName",
    val saleItemsSort: String = "SaleItemName",
    val saleItemsSearchFields: List<String> = SALE_ITEMS_API_SEARCH_FIELDS,
    val saleItemsSortFields: List<String> = SALE_ITEMS_API_SORT_FIELDS,
    val saleItemsAscending: Boolean = true,
    val saleItemsPageIndex: Int = 0,
    val saleItemsPageSize: Int = SALE_ITEMS_PAGE_SIZE,
    val salesOperations: List<IcashOperationSummary> = emptyList(),
    val deliveryOperations: List<IcashOperationSummary> = emptyList(),
    val salesOperationsPageIndex: Int = 0,
    val deliveryOperationsPageIndex: Int = 0,
    val saleOperationsTotalRows: Int? = null,
    val deliveryOperationsTotalRows: Int? = null,
    val salesOperationsHasNextPage: Boolean = false,
    val deliveryOperationsHasNextPage: Boolean = false,
    val selectedSalesOperationId: Int? = null,
    val selectedDeliveryOperationId: Int? = null,
    val isLoadingSalesOperations: Boolean = false,
    val isLoadingDeliveryOperations: Boolean = false,
    val activeOperationLoadSource: OperationLoadSource = OperationLoadSource.NONE,
    val saleItemsPageIndexBeforeOperation: Int? = null,
    val selectedSaleItemIds: Set<Int> = emptySet(),
    val saleItemCopies: Map<Int, Int> = emptyMap(),
    val selectedSaleItemsById: Map<Int, SaleItem> = emptyMap(),
    val hasSubmittedSaleItemsSearch: Boolean = false,
    val isPrinting: Boolean = false,
    val printProgressCompleted: Int = 0,
    val printProgressTotal: Int = 0,
    val previewBitmap: Bitmap? = null
) {
    // Declared in the body, not the constructor, so it is left out of equals, hashCode, toString
    // and copy's parameters, and cannot be set directly. It is computed once as each instance is
    // built. The three positional arguments are: whether a session exists, whether any printer is
    // present, and whether any template is present. For example, a copy that adds the first
    // printer to a state with a session and no templates yields true, true, false.
    val workflowState: WorkflowState = WorkflowState(
        session != null,
        printers.isNotEmpty(),
        templates.isNotEmpty()
    )
}
