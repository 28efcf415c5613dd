/*
 * Pairs an operation's id and type with its list of sale items.
 */
package com.cyribex.model

data class IcashOperationDetails(
    val operationId: Int,
    val operationType: String,
    val saleItems: List<IcashOperationSaleItem>
)
