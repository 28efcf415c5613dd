/*
 * Holds shared values for the main view model. These are page sizes, the default label template,
 * the sale item field names, firm field keys, printer model and task choices, operation statuses,
 * and the field names for sale item search and sort. Several lists are built from others, so
 * changing a base list also changes the list derived from it.
 */
package com.cyribex.ui

import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateTextAlign
import com.cyribex.printer.NiimbotModelCatalog
import com.cyribex.printer.NiimbotPrintTask

/**
 * Page size for operation lists. OperationsStage divides the total row count by it to count pages.
 */
internal const val OPERATION_LIST_PAGE_SIZE = 10

internal const val SALE_ITEMS_PAGE_SIZE = 10

private const val DEFAULT_SALE_ITEMS_SEARCH_FIELD = "SaleItemName"

private const val DEFAULT_SALE_ITEMS_SORT_FIELD = "SaleItemName"

/**
 * The status strings are private and reach other code only through SALES_OPERATION_STATUSES.
 */
private const val OPERATION_STATUS_POS_OPEN = "POS_OPEN"

private const val OPERATION_STATUS_NORMAL = "NORMAL"

private const val OPERATION_STATUS_TEMP = "TEMP"

private const val OPERATION_TYPE_SELL = "Sell"

private const val OPERATION_TYPE_DELIVERY = "Delivery"

/**
 * Stacked top to bottom with small gaps: name 8 to 50, price from 52 to 82, barcode from 86. The
 * name element reads the same field used as the default search field.
 */
internal val DEFAULT_TEMPLATE_ELEMENTS = listOf(
    TemplateElement(
        type = TemplateElementType.PRODUCT_NAME,
        x = 8,
        y = 8,
        width = 260,
        height = 42,
        fontSize = 18,
        bold = true,
        align = TemplateTextAlign.LEFT,
        binding = DEFAULT_SALE_ITEMS_SEARCH_FIELD,
    ),
    TemplateElement(
        type = TemplateElementType.PRICE,
        x = 8,
        y = 52,
        width = 180,
        height = 30,
        fontSize = 24,
        bold = true,
        align = TemplateTextAlign.LEFT,
        binding = "SaleItemSellPrice",
    ),
    TemplateElement(
        type = TemplateElementType.BARCODE,
        x = 8,
        y = 86,
        width = 300,
        height = 60,
        binding = "SaleItemBarcodeBarcode",
    ),
)

/**
 * An ordered list of sale item field names. ALLOWED_SALE_ITEM_FIELD_SET is built from it, so a
 * name added here is also allowed there. All three bindings of DEFAULT_TEMPLATE_ELEMENTS appear in
 * this list.
 */
internal val DEFAULT_SALE_ITEM_FIELDS =
    listOf(
        "SaleItemBarcodeBarcode",
        "SaleItemName",
        "SaleItemCashRegisterName",
        "SaleItemTaxGroupID",
        "SaleItemSellPrice",
        "SaleItemSellPriceWithoutVat",
        "SaleItemAverageBuyPrice",
        "SaleItemComment",
        "SaleItemGroupName",
        "ManufacturerName",
        "MeasureUnitName",
        "TaxGroupPercent",
        "ContragentName",
        "SaleItemSellPriceBGN",
        "SaleItemSellPriceWithoutVatBGN",
        "PartNumberPartNumber",
        "PartNumberBestBefore",
        "FirmName",
        "FirmCityName",
        "FirmAddress",
        "FirmMOL",
        "FirmEIK",
        "FirmEmail",
        "FirmPhone",
        "FirmMobile",
        "FirmWebSite",
    )

/**
 * Set form of the default field list for membership checks.
 */
internal val ALLOWED_SALE_ITEM_FIELD_SET = DEFAULT_SALE_ITEM_FIELDS.toSet()

/**
 * Includes FirmIsVatReg, which is not in DEFAULT_SALE_ITEM_FIELDS and so not in the allowed set.
 */
internal val FIRM_FIELD_KEYS =
    setOf(
        "FirmName",
        "FirmCityName",
        "FirmAddress",
        "FirmMOL",
        "FirmEIK",
        "FirmIsVatReg",
        "FirmEmail",
        "FirmPhone",
        "FirmMobile",
        "FirmWebSite",
    )

/**
 * Read once, when this file's top level values are first initialized.
 */
internal val KNOWN_NIIMBOT_MODELS = NiimbotModelCatalog.allKnownModels()

/**
 * Enum entry names, in declaration order.
 */
internal val PRINTER_TASK_OPTIONS = NiimbotPrintTask.entries.map { it.name }

/**
 * It is a set, so order does not matter. It holds the three status strings declared above.
 */
internal val SALES_OPERATION_STATUSES = setOf(
    OPERATION_STATUS_POS_OPEN,
    OPERATION_STATUS_NORMAL,
    OPERATION_STATUS_TEMP,
)

/**
 * Order is kept as listed. SALE_ITEMS_API_SORT_FIELDS filters this list, so edits here also reach
 * the sort list. The default search and sort field, SaleItemName, is in both lists.
 */
internal val SALE_ITEMS_API_SEARCH_FIELDS =
    listOf(
        "SaleItemID",
        "SaleItemInventoryID",
        "SaleItemBarcode",
        "SaleItemName",
        "SaleItemType",
        "SaleItemCashRegisterName",
        "SaleItemStatus",
    )

/**
 * Same fields and order as the search list, without SaleItemBarcode.
 */
internal val SALE_ITEMS_API_SORT_FIELDS = SALE_ITEMS_API_SEARCH_FIELDS.filterNot { it == "SaleItemBarcode" }
