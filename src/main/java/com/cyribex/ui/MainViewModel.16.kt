package com.cyribex.ui

import androidx.lifecycle.ViewModel
import com.cyribex.model.IcashSessionData
import java.util.Locale

class MainViewModel : ViewModel() {

    // Loads one page of operations for a given type and set of statuses, choosing
    // between a combined load, a merged load and a single-status load, then resolving
    // contragent names on the page.
    private suspend fun loadOperationsPageByType(
        session: IcashSessionData,
        operationType: String,
        operationStatuses: Set<String>,
        sortByCreationDate: Boolean,
        pageIndex: Int
    ): OperationPageLoadResult {
        // Empty input means NORMAL; entries are trimmed, uppercased and blanks dropped, so the set
        // may still end up empty.
        val statuses = operationStatuses
            .ifEmpty { setOf("NORMAL") }
            .map { it.trim().uppercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()
        // Pages hold 10 rows, and a negative index reads as page 0, so page 3 starts at offset 30.
        val offset = pageIndex.coerceAtLeast(0) * 10
        val sortField = if (sortByCreationDate) "OperationDate" else "OperationCompleteDate"

        // Only Sell with several statuses uses the combined path.
        val result = if (operationType == "Sell" && statuses.size > 1) {
            // Fall back to merging per-status pages when the combined request yields nothing
            loadCombinedOperationsPage(session, operationType, statuses, offset, sortField)
                ?: loadMergedOperationStatusPages(
                    session,
                    operationType,
                    statuses,
                    offset,
                    sortByCreationDate,
                    sortField
                )
        } else {
            // Only the first status is loaded; an empty set falls back to NORMAL.
            loadSingleStatusOperationsPage(
                session,
                operationType,
                statuses.firstOrNull() ?: "NORMAL",
                offset,
                10,
                sortByCreationDate,
                sortField
            ).toPageLoadResult(offset)
        }

        return result.copy(operations = resolveOperationContragentNames(session, result.operations))
    }
}
