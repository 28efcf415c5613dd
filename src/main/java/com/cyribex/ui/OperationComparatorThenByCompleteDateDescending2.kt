/*
 * Adds a tie-breaker to another comparator. Its nonzero result wins, and only ties fall through to
 * a reverse comparison of complete-date strings, with nulls compared as empty strings.
 */
package com.cyribex.ui

import com.cyribex.model.IcashOperationSummary

private class OperationComparatorThenByCompleteDateDescending2(
    private val previousComparator: Comparator<IcashOperationSummary>,
) : Comparator<IcashOperationSummary> {
    override fun compare(a: IcashOperationSummary, b: IcashOperationSummary): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(b.operationCompleteDate.orEmpty(), a.operationCompleteDate.orEmpty())
    }
}
