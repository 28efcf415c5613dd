/*
 * Holds one sale item record as an immutable value. Only the id, name and sell price are required,
 * every other scalar field may be null, and rawFields keeps a string-to-string map alongside them.
 */
package com.cyribex.model

data class SaleItem(
    val saleItemId: Int,
    val saleItemBarcode: String?,
    val saleItemInventoryId: String?,
    val saleItemName: String,
    val saleItemCashRegisterName: String?,
    val saleItemType: String?,
    val saleItemSellPrice: Double,
    val saleItemStatus: String?,
    val saleItemComment: String?,
    val saleItemGroupName: String?,
    val saleItemGroupId: String?,
    val rawFields: Map<String, String>
)
