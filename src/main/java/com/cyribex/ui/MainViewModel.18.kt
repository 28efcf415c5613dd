package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashOperationsResult
import com.cyribex.model.IcashSessionData

class MainViewModel(private val repository: AppRepository) : ViewModel() {
    private val contragentNameCache = mutableMapOf<Int, String>()
    private var contragentCacheSessionKey: String? = null

    // Tries each request form of the status in turn; the first page that has data wins,
    // otherwise the last successful empty page is returned.
    private suspend fun loadSingleStatusOperationsPage(
        session: IcashSessionData,
        operationType: String,
        requestedStatus: String,
        offset: Int,
        limit: Int,
        includeCreationDateInSort: Boolean,
        sortingTypeCode: String
    ): IcashOperationsResult {
        var lastSuccessful: IcashOperationsResult? = null
        for (statusVariant in statusOperationRequestVariants(requestedStatus)) {
            // A thrown request counts as a miss, so the next variant is tried; if every variant
            // fails, an empty result with a null total comes back.
            val result = runCatching {
                repository.loadOperationsPage(
                    session,
                    operationType,
                    statusVariant,
                    offset,
                    limit,
                    sortingTypeCode
                )
            }.getOrNull() ?: continue

            // A null total counts as zero, so a page with no items and no total never stops the
            // search.
            if (result.items.isNotEmpty() || (result.totalRecords ?: 0) > 0) {
                // Items with the same operationId are reduced to the first one before sorting.
                return result.copy(
                    items = result.items
                        .distinctBy { it.operationId }
                        .sortedWith(operationComparator(includeCreationDateInSort))
                )
            }
            lastSuccessful = result
        }

        return lastSuccessful ?: IcashOperationsResult(
            totalRecords = null,
            items = emptyList()
        )
    }

    private suspend fun resolveOperationContragentNames(
        session: IcashSessionData,
        operations: List<IcashOperationSummary>
    ): List<IcashOperationSummary> {
        val cacheKey = "${session.baseUrl}|${session.warehouseId}|${session.sessionId}"
        // The cache key covers base URL, warehouse and session, so names cached under one session
        // are dropped when any of these change.
        if (contragentCacheSessionKey != cacheKey) {
            contragentNameCache.clear()
            contragentCacheSessionKey = cacheKey
        }

        // Only positive ids with a blank name that are not already cached are requested; the set
        // sends each id once.
        val missingIds = operations.asSequence()
            .filter { it.operationContragentName.isNullOrBlank() }
            .mapNotNull { it.operationContragentId }
            .filter { it > 0 && !contragentNameCache.containsKey(it) }
            .toSet()

        if (missingIds.isNotEmpty()) {
            val loaded = repository.loadContragentNamesByIds(session, missingIds)
            contragentNameCache.putAll(loaded)
        }

        return operations.map { operation ->
            if (!operation.operationContragentName.isNullOrBlank()) {
                operation
            } else {
                val contragentId = operation.operationContragentId
                val resolvedName = contragentId?.let { contragentNameCache[it] }
                if (resolvedName.isNullOrBlank()) operation else operation.copy(operationContragentName = resolvedName)
            }
        }
    }

    private fun IcashOperationsResult.toPageLoadResult(
        offset: Int
    ): OperationPageLoadResult {
        val cleanItems = items.take(10)
        // With offset 20, 10 items and a total of 35, 30 < 35 gives a next page. Without a total,
        // 10 or more raw items are taken to mean more may follow.
        val hasNextPage = totalRecords?.let { total ->
            offset + cleanItems.size < total
        } ?: (items.size >= 10)
        return OperationPageLoadResult(
            cleanItems,
            totalRecords,
            hasNextPage
        )
    }

    private fun operationComparator(includeCreationDateInSort: Boolean): Comparator<IcashOperationSummary> {
        return if (includeCreationDateInSort) {
            // The final key, operationId, makes the order fixed when all timestamps tie.
            compareByDescending<IcashOperationSummary> { operationSortTimestamp(it) }
                .thenByDescending { it.operationCreatedAt }
                .thenByDescending { it.operationUpdatedAt }
                .thenByDescending { it.operationId }
        } else {
            compareByDescending<IcashOperationSummary> { it.operationUpdatedAt }
                .thenByDescending { operationSortTimestamp(it) }
                .thenByDescending { it.operationCreatedAt }
                .thenByDescending { it.operationId }
        }
    }

    private fun combinedOperationStatusVariants(statuses: Set<String>): List<String> {
        val ordered = statuses.toList()
        // With one status every separator yields the same string, so distinct leaves a single
        // variant.
        return listOf(
            ordered.joinToString(","),
            ordered.joinToString(", "),
            ordered.joinToString("||"),
            ordered.joinToString(";")
        ).distinct()
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return MainViewModel(repository) as T
                }
            }
        }
    }

}
