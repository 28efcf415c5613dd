package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashSessionData

class MainViewModel(
    private val repository: AppRepository
) : ViewModel() {
    private var contragentCacheSessionKey: String? = null
    private val contragentNameCache: MutableMap<Int, String> = mutableMapOf()

    private suspend fun loadAllOperationsByType(
        session: IcashSessionData,
        operationType: String,
        operationStatuses: Set<String>,
        sortByCreationDate: Boolean
    ): List<IcashOperationSummary> {
        // An empty set means NORMAL only. If every given status is blank, nothing is loaded and
        // the result is empty.
        val statuses = (if (operationStatuses.isEmpty()) setOf("NORMAL") else operationStatuses)
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        val sortField = if (sortByCreationDate) "OperationDate" else "OperationCompleteDate"
        val all = buildList {
            statuses.forEach { status ->
                loadOperationsByStatusWithVariants(session, operationType, status, sortField)?.let { addAll(it) }
            }
            // Продажи с несколькими статусами дополнительно запрашиваем комбинированными фильтрами.
            if (operationType == "Sell" && statuses.size > 1) {
                val requestedStatusFilter = statuses
                    .map(::normalizeOperationStatus)
                    .filter { it.isNotBlank() }
                    .toSet()
                // The variants always ask for TEMP, NORMAL and POS_OPEN whatever was requested, so
                // their results are filtered back to the requested statuses below.
                val variants = listOf(
                    "TEMP,NORMAL,POS_OPEN",
                    "TEMP||NORMAL||POS_OPEN",
                    "TEMP, NORMAL, POS_OPEN",
                    "TEMP;NORMAL;POS_OPEN"
                )
                variants.forEach { variant ->
                    val pageOps = runCatching {
                        loadOperationsByStatusPageSet(
                            session = session,
                            operationType = operationType,
                            operationStatus = variant,
                            sortField = sortField
                        )
                    }.getOrNull()
                    if (!pageOps.isNullOrEmpty()) {
                        addAll(
                            pageOps.filter { op ->
                                val normalized = normalizeOperationStatus(op.operationStatus)
                                // Если статус пустой, не отбрасываем запись.
                                normalized.isEmpty() || requestedStatusFilter.contains(normalized)
                            }
                        )
                    }
                }
            }
        }
        // Contragent names are cached per base URL, warehouse and session, so switching any of
        // them clears the cache before lookups; ids from another session never reuse names.
        val sessionCacheKey = "${session.baseUrl}|${session.warehouseId}|${session.sessionId}"
        if (sessionCacheKey != contragentCacheSessionKey) {
            contragentNameCache.clear()
            contragentCacheSessionKey = sessionCacheKey
        }
        // The same operation can come back from several status queries and combined variants;
        // distinctBy keeps the first copy, which is the one from the per-status loads.
        val deduplicated = all.distinctBy { it.operationId }
        val sorted = deduplicated.sortedWith(
            if (sortByCreationDate) {
                // The trailing tie-breakers on number and id keep equal dates in a stable order.
                compareByDescending<IcashOperationSummary> { it.operationDate }
                    .thenByDescending { it.operationCompleteDate }
                    .thenByDescending { it.operationNumber }
                    .thenByDescending { it.operationId }
            } else {
                compareByDescending<IcashOperationSummary> { it.operationCompleteDate }
                    .thenByDescending { it.operationDate }
                    .thenByDescending { it.operationNumber }
                    .thenByDescending { it.operationId }
            }
        )
        // Only positive ids with a blank name and no cached entry are fetched, in one batch per
        // call.
        val unresolvedIds = sorted
            .asSequence()
            .filter { it.operationContragentName.isNullOrBlank() }
            .mapNotNull { it.operationContragentId }
            .filter { it > 0 && !contragentNameCache.containsKey(it) }
            .toSet()
        if (unresolvedIds.isNotEmpty()) {
            val resolved = repository.loadContragentNamesByIds(session, unresolvedIds)
            contragentNameCache.putAll(resolved)
        }
        return sorted.map { op ->
            if (op.operationContragentName.isNullOrBlank()) {
                val cachedName = op.operationContragentId?.let { contragentNameCache[it] }
                // If the name is still unknown, the operation is returned unchanged.
                if (!cachedName.isNullOrBlank()) op.copy(operationContragentName = cachedName) else op
            } else op
        }
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                        return MainViewModel(repository) as T
                    }
                    throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
                }
            }
    }
}
