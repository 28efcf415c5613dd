/*
 * Holds the pieces the stage screens share: the scrolling column each stage fills, a checkbox row
 * with a label, and the lookup that turns a sale-item field key into the name the user sees. The
 * template designer uses that lookup for its binding dropdowns and box captions.
 */
package com.cyribex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyribex.R

/**
 * The column a stage's screen fills, scrolled when it is longer than the screen.
 */
@Composable
internal fun StageColumn(content: @Composable ColumnScope.() -> Unit) {
    // The scroll state is remembered here, so each StageColumn keeps its own scroll position
    // across recompositions. Passing content through unchanged gives callers ColumnScope, which
    // the templates use for things like Modifier.weight. Every child is spaced 8 dp from the next.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Only the checkbox reacts to taps and carries the test tag. The label beside it is plain text.
 */
@Composable
internal fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, testTag: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The new checked value is handed to onCheckedChange as the Checkbox reports it.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(testTag))
        Text(label)
    }
}

/**
 * The user's name for a sale-item field; a key without a name of its own shows as it is, and no
 * key as unbound.
 */
@Composable
internal fun bindingLabel(key: String?): String = when (key) {
    // There are three cases. Null gives the unbound label. A known key such as "SaleItemName"
    // gives its binding_* string. An unknown key such as a raw field name from the server is
    // returned unchanged, so it is still readable.
    null -> stringResource(R.string.element_unbound)
    else -> BINDING_LABELS[key]?.let { stringResource(it) } ?: key
}

/** Every field of DEFAULT_SALE_ITEM_FIELDS with its binding_* string. */
private val BINDING_LABELS = mapOf(
    "SaleItemBarcodeBarcode" to R.string.binding_sale_item_barcode,
    "SaleItemName" to R.string.binding_sale_item_name,
    "SaleItemCashRegisterName" to R.string.binding_sale_item_cash_register_name,
    "SaleItemTaxGroupID" to R.string.binding_sale_item_tax_group,
    "SaleItemSellPrice" to R.string.binding_sale_item_price_with_vat,
    "SaleItemSellPriceWithoutVat" to R.string.binding_sale_item_price_without_vat,
    "SaleItemAverageBuyPrice" to R.string.binding_sale_item_average_delivery_price,
    "SaleItemComment" to R.string.binding_sale_item_comment,
    "SaleItemGroupName" to R.string.binding_sale_item_group,
    "ManufacturerName" to R.string.binding_manufacturer_name,
    "MeasureUnitName" to R.string.binding_measure_unit,
    "TaxGroupPercent" to R.string.binding_vat_percentage,
    "ContragentName" to R.string.binding_last_delivery,
    "SaleItemSellPriceBGN" to R.string.binding_price_bgn_with_vat,
    "SaleItemSellPriceWithoutVatBGN" to R.string.binding_price_bgn_without_vat,
    "PartNumberPartNumber" to R.string.binding_part_number,
    "PartNumberBestBefore" to R.string.binding_best_before_date,
    "FirmName" to R.string.binding_firm_name,
    "FirmCityName" to R.string.binding_firm_city,
    "FirmAddress" to R.string.binding_firm_address,
    "FirmMOL" to R.string.binding_firm_founder,
    "FirmEIK" to R.string.binding_firm_eik,
    "FirmEmail" to R.string.binding_firm_email,
    "FirmPhone" to R.string.binding_firm_phone,
    "FirmMobile" to R.string.binding_firm_mobile_phone,
    "FirmWebSite" to R.string.binding_firm_website,
)
