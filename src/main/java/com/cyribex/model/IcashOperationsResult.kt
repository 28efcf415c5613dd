/*
 * Holds operation summaries with a total record count that may be null.
 */
package com.cyribex.model

data class IcashOperationsResult(
    val totalRecords: Int?,
    val items: List<IcashOperationSummary>
)
