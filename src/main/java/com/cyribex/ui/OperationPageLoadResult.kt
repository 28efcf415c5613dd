/*
 * Holds one fetched page of operations, optional total count and next-page flag.
 */
package com.cyribex.ui

import com.cyribex.model.IcashOperationSummary

internal data class OperationPageLoadResult(
    val operations: List<IcashOperationSummary>,
    val totalRecords: Int?,
    val hasNextPage: Boolean,
)
