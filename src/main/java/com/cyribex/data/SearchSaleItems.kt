package com.cyribex.data

import com.cyribex.model.IcashSessionData
import com.cyribex.model.SaleItem
import com.cyribex.model.SaleItemsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Queries each search column in turn and merges the non-deleted hits by id until enough are found.
internal suspend fun AppRepository.searchSaleItems(
    session: IcashSessionData,
    search: String,
    sort: String,
    ascending: Boolean,
    pageSize: Int,
): SaleItemsResult = withContext(Dispatchers.IO) {
    val searchFields = listOf("SaleItemName", "SaleItemBarcode", "SaleItemInventoryID")
    val byId = linkedMapOf<Int, SaleItem>()
    searchFields.forEach { column ->
        if (byId.size >= pageSize) {
            return@forEach
        }
        // The page size sent is capped to 1..10; a pageSize of 0 or less sends no request, as the
        // check above skips every column.
        val result = apiClient.getSaleItems(
            session = session,
            startIndex = 0,
            pageSize = pageSize.coerceIn(1, 10),
            orderBy = sort.takeIf { it.isNotBlank() },
            order = if (ascending) "ASC" else "DESC",
            columnName = column,
            searchValue = search,
        )
        result.items.forEach { item ->
            if (item.saleItemStatus?.equals("Deleted", ignoreCase = true) == true) {
                return@forEach
            }
            // The first column to match wins, so an item found by name and by barcode appears
            // once.
            byId.putIfAbsent(item.saleItemId, item)
        }
    }
    val items = byId.values.take(pageSize.coerceIn(1, 10))
    // totalRecords is the merged size, at most 10, not a server total.
    SaleItemsResult(totalRecords = items.size, items = items)
}
