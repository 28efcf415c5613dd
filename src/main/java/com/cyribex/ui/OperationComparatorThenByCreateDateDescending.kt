/*
 * Adds a tie-breaker to another comparator. A nonzero result from it is returned unchanged, and
 * only ties go on to a reverse comparison of create-date strings, with nulls compared as empty
 * strings.
 */
package com.cyribex.ui

import com.cyribex.model.IcashOperationSummary

private class OperationComparatorThenByCreateDateDescending(
    private val previousComparator: Comparator<IcashOperationSummary>,
) : Comparator<IcashOperationSummary> {
    override fun compare(a: IcashOperationSummary, b: IcashOperationSummary): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(b.operationCreateDate.orEmpty(), a.operationCreateDate.orEmpty())
    }
}
