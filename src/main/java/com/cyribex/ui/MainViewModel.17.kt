package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashOperationsResult
import com.cyribex.model.IcashSessionData

private const val OPERATION_PAGE_SIZE = 10

class MainViewModel(
    private val repository: AppRepository
) : ViewModel() {

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MainViewModel(repository) as T
            }
    }

    // Tries each status variant in turn and returns the first page that has matching items or a positive total.
    private suspend fun loadCombinedOperationsPage(
        session: IcashSessionData,
        operationType: String,
        statuses: Set<String>,
        offset: Int,
        sortField: String?
    ): OperationPageLoadResult? {
        val normalizedStatuses = statuses
            .map { normalizeOperationStatus(it) }
            .filter { it.isNotBlank() }
            .toSet()

        combinedOperationStatusVariants(statuses).forEach { statusValue ->
            val result = runCatching {
                repository.loadOperationsPage(
                    session = session,
                    operationType = operationType,
                    operationStatus = statusValue,
                    offset = offset,
                    count = OPERATION_PAGE_SIZE,
                    sortField = sortField
                )
            }.getOrNull() ?: return@forEach

            val filtered = result.items.filter { item ->
                val status = normalizeOperationStatus(item.operationStatus)
                // Items with a blank status always pass the filter.
                status.isEmpty() || normalizedStatuses.contains(status)
            }
            // A variant wins on a positive total even if filtering left no items.
            if (filtered.isNotEmpty() || (result.totalRecords ?: 0) > 0) {
                return IcashOperationsResult(result.totalRecords, filtered).toPageLoadResult(offset)
            }
        }
        // Null means every variant failed or came back empty.
        return null
    }

    // Loads each status separately from the start, merges and de-duplicates the items, then cuts out the requested page.
    private suspend fun loadMergedOperationStatusPages(
        session: IcashSessionData,
        operationType: String,
        statuses: Set<String>,
        offset: Int,
        sortByCreationDate: Boolean,
        sortField: String?
    ): OperationPageLoadResult {
        // Every status is read from 0 up to the end of the requested page, capped at 100. Offset
        // 30 fetches 40 per status; offset 95 fetches only 100, so later pages may come back
        // short.
        val batchSize = (offset + OPERATION_PAGE_SIZE).coerceIn(OPERATION_PAGE_SIZE, 100)
        val results = statuses.map { status ->
            loadSingleStatusOperationsPage(
                session = session,
                operationType = operationType,
                requestedStatus = status,
                offset = 0,
                count = batchSize,
                sortByCreationDate = sortByCreationDate,
                sortField = sortField
            )
        }

        val merged = results
            .flatMap { it.items }
            .distinctBy { it.operationId }
            .sortedWith(operationComparator(sortByCreationDate))
        // An offset past the merged list yields an empty page.
        val pageItems = merged.drop(offset).take(OPERATION_PAGE_SIZE)
        val totals = results.map { it.totalRecords }
        // One status with an unknown total makes the merged total unknown.
        val total = if (totals.any { it == null }) {
            null
        } else {
            totals.filterNotNull().sum()
        }
        val hasMoreInFetchedPages = merged.size > offset + OPERATION_PAGE_SIZE
        val hasMoreInApi = results.any { statusResult ->
            statusResult.totalRecords?.let { batchSize < it }
                ?: (statusResult.items.size >= batchSize)
        }
        // With a known total, more pages exist while offset plus page size is below it. Otherwise
        // it guesses from overflow past this page or a status that filled or exceeded its batch.
        val likelyMore = total?.let { offset + pageItems.size < it }
            ?: (hasMoreInFetchedPages || hasMoreInApi)
        return OperationPageLoadResult(
            items = pageItems,
            totalRecords = total,
            likelyHasMore = likelyMore
        )
    }

}
