/*
 * Pairs a record count with a list of SaleItem values, and totalRecords is stored separately from
 * items.size, so the two need not match.
 */
package com.cyribex.model

data class SaleItemsResult(
    val totalRecords: Int,
    val items: List<SaleItem>
)
