/*
 * Sorts operation summaries by their create-date strings in reverse order, comparing b to a; a
 * null date is compared as an empty string, so two null dates tie.
 */
package com.cyribex.ui

import com.cyribex.model.IcashOperationSummary

private class OperationComparatorByCreateDateDescending : Comparator<IcashOperationSummary> {
    override fun compare(a: IcashOperationSummary, b: IcashOperationSummary): Int {
        return compareValues(b.operationCreateDate.orEmpty(), a.operationCreateDate.orEmpty())
    }
}
