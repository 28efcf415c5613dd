/*
 * Links a sale item id to a Double quantity, so fractional amounts fit.
 */
package com.cyribex.model

data class IcashOperationSaleItem(
    val saleItemId: Int,
    val quantity: Double
)
