/*
 * Sorts operation summaries by their operation-date strings in reverse order, comparing b to a; a
 * null date is compared as an empty string, so null dates tie.
 */
package com.cyribex.ui

import com.cyribex.model.IcashOperationSummary

private class OperationComparatorByDateDescending : Comparator<IcashOperationSummary> {
    override fun compare(a: IcashOperationSummary, b: IcashOperationSummary): Int {
        return compareValues(b.operationDate.orEmpty(), a.operationDate.orEmpty())
    }
}
