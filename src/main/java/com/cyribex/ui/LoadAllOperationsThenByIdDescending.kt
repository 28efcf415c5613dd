/*
 * Adds a tie-breaker to another comparator. Any nonzero result from it stands, and ties are then
 * settled by operationId with b compared to a, so the larger id comes first.
 */
package com.cyribex.ui

import com.cyribex.model.IcashOperationSummary

private class LoadAllOperationsThenByIdDescending(
    private val previousComparator: Comparator<IcashOperationSummary>,
) : Comparator<IcashOperationSummary> {
    override fun compare(a: IcashOperationSummary, b: IcashOperationSummary): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(b.operationId, a.operationId)
    }
}
