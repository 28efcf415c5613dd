package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashSessionData
import java.util.Locale

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {

    // Tries each spelling of the requested status until the repository returns operations.
    // For "Sell" a non-matching result is kept as a fallback while the other spellings are tried.
    private suspend fun loadOperationsByStatusWithVariants(
        session: IcashSessionData,
        operationType: String,
        requestedStatus: String,
        sort: String,
    ): List<IcashOperationSummary>? {
        var bestEffort: List<IcashOperationSummary>? = null
        statusOperationRequestVariants(requestedStatus).forEach { statusCandidate ->
            val result = runCatching {
                loadOperationsByStatusPageSet(
                    session = session,
                    operationType = operationType,
                    operationStatus = statusCandidate,
                    sort = sort,
                )
            }.getOrNull()
            // A thrown error and an empty list are treated alike: both move on to the next
            // spelling.
            if (result.isNullOrEmpty()) return@forEach

            // NORMAL takes the first non-empty result without checking the statuses it holds.
            if (requestedStatus == "NORMAL") {
                return result
            }

            val hasRequestedStatus = result.any { operation ->
                normalizeOperationStatus(operation.operationStatus) == normalizeOperationStatus(requestedStatus)
            }
            // Other operation types also accept the first non-empty result, matching or not.
            if (hasRequestedStatus || operationType != "Sell") {
                return result
            }

            // For Sell, each later non-empty result overwrites the fallback, so the last
            // non-matching spelling is the one returned.
            bestEffort = result
        }
        // Non-Sell types get null only when every spelling failed or came back empty.
        return if (operationType == "Sell") bestEffort else null
    }

    private fun statusOperationRequestVariants(status: String): List<String> {
        val trimmed = status.trim()
        // A blank status yields no spellings, so the caller returns null.
        if (trimmed.isBlank()) return emptyList()

        val candidates = mutableListOf<String>()
        candidates += trimmed
        candidates += trimmed.lowercase()
        candidates += trimmed.lowercase().replaceFirstChar { ch -> ch.uppercase() }
        candidates += trimmed.replace(" ", "_")
        candidates += trimmed.replace("_", "")

        if (trimmed.contains("_")) {
            candidates += trimmed.replace("_", "")
            candidates += trimmed.replace("_", "").lowercase()
            candidates += trimmed.replace("_", " ")
            candidates += trimmed.replace("_", "-")
        }

        if (trimmed.contains(" ")) {
            candidates += trimmed.replace(" ", "")
            candidates += trimmed.replace(" ", "").lowercase()
            candidates += trimmed.replace(" ", "").uppercase()
            candidates += trimmed.replace(" ", "_")
            candidates += trimmed.replace(" ", "-")
        }

        if (trimmed.contains("-")) {
            candidates += trimmed.replace("-", " ")
            candidates += trimmed.replace("-", "_")
        }

        // distinct keeps first occurrences, so the trimmed input is always tried first. "IN
        // PROGRESS" gives 7 spellings, ending with "IN-PROGRESS".
        return candidates.distinct()
    }

    /**
     * Separators and case are dropped before comparing, e.g. "In_Progress" becomes "inprogress".
     * Null compares as "".
     */
    private fun normalizeOperationStatus(status: String?): String {
        return status
            ?.trim()
            .orEmpty()
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "")
            .lowercase()
    }

    private suspend fun loadOperationsByStatusPageSet(
        session: IcashSessionData,
        operationType: String,
        operationStatus: String,
        sort: String = "OperationCompleteDate",
    ): List<IcashOperationSummary> {
        val pageSize = 10
        var offset = 0
        val result = mutableListOf<IcashOperationSummary>()
        val maxLoadScan = 10_000
        // The offset cap allows at most 1,000 pages, which is 10,000 operations.
        while (offset < maxLoadScan) {
            val page = repository.loadOperationsList(
                session,
                operationType,
                operationStatus,
                offset,
                pageSize,
                sort,
            )
            if (page.isEmpty()) break
            result += page
            // A short page is taken as the last one, which saves a request that would come back
            // empty.
            if (page.size < pageSize) break
            offset += pageSize
        }
        return result
    }

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                        @Suppress("UNCHECKED_CAST")
                        return MainViewModel(repository) as T
                    }
                    throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
                }
            }
    }
}
