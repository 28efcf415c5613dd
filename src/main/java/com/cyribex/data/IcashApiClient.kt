/*
 * Talks to the client API over blocking HTTP. Every public method goes through call, or through
 * login directly, to post. post builds the signed form, sends it and unwraps the response envelope
 * into its data value. List methods go through listPage, which adds paging fields and splits
 * TotalRecords from the Data rows. The row parsers accept numbers either as JSON numbers or as
 * text. The only shared state is the process-wide nonce counter. login must succeed first, because
 * the other calls send its session id.
 */
package com.cyribex.data

import com.cyribex.model.IcashOperationDetails
import com.cyribex.model.IcashOperationSaleItem
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashOperationsResult
import com.cyribex.model.IcashSessionData
import com.cyribex.model.SaleItem
import com.cyribex.model.SaleItemsResult
import com.cyribex.model.StoreInfo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking client of the iCash client API: every method is a form POST to
 * <baseUrl>/clientapi/v1/<method>, signed with the user's secret key, and answers with the
 * {status, data, error_message} envelope. A failure throws IcashApiException with the server's
 * message.
 */
class IcashApiClient {
    /**
     * Returns the session id that every later call sends as ses.
     */
    fun login(baseUrl: String, apiKey: String, secretKey: String, warehouseId: Int, userId: Int): String {
        // No session exists yet, so login sends no ses field.
        val data = post(baseUrl, "login", apiKey, secretKey, warehouseId, userId, null, emptyMap())
        return (data as? JSONObject)?.optString("session_id")?.takeIf { it.isNotBlank() }
            ?: throw IcashApiException("iCash login did not return a session")
    }

    fun getStores(session: IcashSessionData): List<StoreInfo> {
        // Data that is not an array counts as no stores.
        val rows = call(session, "get-stores") as? JSONArray ?: JSONArray()
        return objects(rows).mapNotNull { row ->
            // Simple lists name the text "value" in examples and "name" in their tables.
            val id = intValue(row.opt("id")) ?: return@mapNotNull null
            StoreInfo(id, row.optString("value").ifBlank { row.optString("name") })
        }
    }

    /**
     * The firm's own details, keyed by the Firm* field names that labels bind to.
     */
    fun getFirmFields(session: IcashSessionData): Map<String, String> {
        val data = call(session, "get-firm") as? JSONObject ?: return emptyMap()
        // Every top-level key is kept, with its value as text.
        return data.keys().asSequence().associateWith { key -> data.optString(key) }
    }

    fun getTaxGroupNames(session: IcashSessionData): Map<Int, String> {
        val rows = call(session, "get-tax-groups") as? JSONArray ?: JSONArray()
        return objects(rows).mapNotNull { row ->
            val id = intValue(row.opt("id")) ?: return@mapNotNull null
            id to row.optString("value").ifBlank { row.optString("name") }
        }.toMap()
    }

    /**
     * columnName is the API column to filter on with searchValue; order is "ASC" or "DESC".
     */
    fun getSaleItems(
        session: IcashSessionData,
        startIndex: Int,
        pageSize: Int,
        orderBy: String?,
        order: String,
        columnName: String,
        searchValue: String,
    ): SaleItemsResult {
        // The search is sent as a field named by the column, for example "SaleItemName" with
        // "milk"; sort is added only when orderBy is given.
        val fields = linkedMapOf(columnName to searchValue, "order" to order)
        orderBy?.let { fields["sort"] = it }
        val page = listPage(session, "get-sale-items", fields, startIndex, pageSize)
        return SaleItemsResult(page.first, page.second.map(::parseSaleItem))
    }

    /**
     * Newest first: sortField (or the server's default column) is sorted descending.
     */
    fun getOperations(
        session: IcashSessionData,
        operationType: String,
        operationStatus: String,
        offset: Int,
        count: Int,
        sortField: String?,
    ): IcashOperationsResult {
        val fields = linkedMapOf("OperationType" to operationType, "OperationStatus" to operationStatus, "order" to "DESC")
        // A blank sort field counts as none.
        sortField?.takeIf { it.isNotBlank() }?.let { fields["sort"] = it }
        val page = listPage(session, "operations-list", fields, offset, count)
        return IcashOperationsResult(page.first, page.second.map(::parseOperationSummary))
    }

    /**
     * A non-null type or status is sent as a filter, so an operation of another type or status is
     * refused.
     */
    fun getOperation(
        session: IcashSessionData,
        operationId: Int,
        operationType: String?,
        operationStatus: String?,
    ): IcashOperationDetails {
        val fields = linkedMapOf("OperationID" to operationId.toString())
        operationType?.let { fields["OperationType"] = it }
        operationStatus?.let { fields["OperationStatus"] = it }
        val data = call(session, "get-operation", fields) as? JSONObject
            ?: throw IcashApiException("iCash returned no operation $operationId")
        // Only the id, type and sale items are kept from the parsed summary.
        val summary = parseOperationSummary(data)
        return IcashOperationDetails(summary.operationId, summary.operationType, summary.saleItems)
    }

    /**
     * Null when the server has no contragent with this id.
     */
    fun getContragentName(session: IcashSessionData, contragentId: Int): String? {
        val fields = linkedMapOf("ContragentID" to contragentId.toString())
        // Asks for one row filtered by id and still checks that the id matches, so a row for
        // another contragent gives null.
        return listPage(session, "get-contragents", fields, 0, 1).second
            .firstOrNull { intValue(it.opt("ContragentID")) == contragentId }
            ?.optString("ContragentName")?.takeIf { it.isNotBlank() }
    }

    // The documented list shape: {TotalRecords, Data: [...]}.
    private fun listPage(
        session: IcashSessionData,
        method: String,
        fields: Map<String, String>,
        offset: Int,
        count: Int,
    ): Pair<Int, List<JSONObject>> {
        // offset and count are added last, so they replace fields of the same name.
        val data = call(session, method, fields + mapOf("offset" to "$offset", "count" to "$count")) as? JSONObject
        val rows = objects(data?.optJSONArray("Data") ?: JSONArray())
        // Without TotalRecords, the total is the number of rows on this page.
        return (intValue(data?.opt("TotalRecords")) ?: rows.size) to rows
    }

    private fun parseSaleItem(row: JSONObject): SaleItem {
        // JSON nulls are dropped, so a null field and a missing one both read as absent; every
        // value is kept as text.
        val raw = row.keys().asSequence()
            .filter { !row.isNull(it) }
            .associateWith { row.optString(it) }
        return SaleItem(
            saleItemId = intValue(row.opt("SaleItemID")) ?: 0,
            saleItemBarcode = raw["SaleItemBarcodeBarcode"] ?: raw["SaleItemBarcode"],
            saleItemInventoryId = raw["SaleItemInventoryID"],
            saleItemName = raw["SaleItemName"].orEmpty(),
            saleItemCashRegisterName = raw["SaleItemCashRegisterName"],
            saleItemType = raw["SaleItemType"],
            saleItemSellPrice = raw["SaleItemSellPrice"]?.toDoubleOrNull() ?: 0.0,
            saleItemStatus = raw["SaleItemStatus"],
            saleItemComment = raw["SaleItemComment"],
            saleItemGroupName = raw["SaleItemGroupName"],
            saleItemGroupId = raw["SaleItemGroupID"] ?: raw["SaleItemSaleItemGroupID"],
            rawFields = raw,
        )
    }

    private fun parseOperationSummary(row: JSONObject): IcashOperationSummary {
        val saleItems = objects(row.optJSONArray("OperationSaleItems") ?: JSONArray()).mapNotNull { item ->
            val saleItemId = intValue(item.opt("SaleItemID")) ?: return@mapNotNull null
            IcashOperationSaleItem(saleItemId, text(item, "Qty")?.toDoubleOrNull() ?: 0.0)
        }
        return IcashOperationSummary(
            operationId = intValue(row.opt("OperationID")) ?: throw IcashApiException("iCash returned an operation without id"),
            operationType = text(row, "OperationType").orEmpty(),
            operationNum = intValue(row.opt("OperationNum")),
            operationDate = text(row, "OperationDate"),
            operationCreateDate = text(row, "OperationCreateDate"),
            operationCompleteDate = text(row, "OperationCompleteDate"),
            operationContragentId = intValue(row.opt("OperationContragentID")),
            operationContragentName = text(row, "ContragentName"),
            operationStatus = text(row, "OperationStatus"),
            operationPrice = text(row, "OperationPrice")?.toDoubleOrNull(),
            saleItems = saleItems,
        )
    }

    private fun text(row: JSONObject, key: String): String? =
        row.optString(key).takeIf { !row.isNull(key) && it.isNotBlank() }

    private fun call(session: IcashSessionData, method: String, fields: Map<String, String> = emptyMap()): Any? =
        post(
            session.baseUrl, method, session.apiKey, session.secretKey, session.warehouseId, session.userId,
            session.sessionId, fields,
        )

    private fun post(
        baseUrl: String,
        method: String,
        apiKey: String,
        secretKey: String,
        warehouseId: Int,
        userId: Int,
        sessionId: String?,
        fields: Map<String, String>,
    ): Any? {
        // The signature covers only the nonce, warehouse id and api key, not the other form
        // fields.
        val nonce = nextNonce()
        val form = linkedMapOf(
            "api_key" to apiKey,
            "nonce" to nonce.toString(),
            "signature" to signature(nonce, warehouseId, apiKey, secretKey),
            "WareHouseID" to warehouseId.toString(),
            "UserID" to userId.toString(),
        )
        sessionId?.let { form["ses"] = it }
        // Caller fields go in after the auth fields, so one with the same name replaces the auth
        // value.
        form.putAll(fields)
        // Each key and value is URL-encoded on its own, then joined with "&".
        val body = form.entries.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }

        // Trailing slashes are trimmed, so a base URL ending in "/" does not produce a double
        // slash.
        val connection = (URL("${baseUrl.trim().trimEnd('/')}/clientapi/v1/$method").openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Accept", "application/json")
        val text = try {
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            // Error responses are read from the error stream so the envelope's error_message still
            // reaches the caller; with no stream the text is empty.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
        } finally {
            // The connection is closed even when writing or reading throws.
            connection.disconnect()
        }

        // A blank or non-JSON body is a failure too; the server has been seen to answer login with
        // an empty body.
        val response = runCatching { JSONObject(text) }.getOrNull()
            ?: throw IcashApiException("iCash $method failed: HTTP ${connection.responseCode}, no JSON response")
        // status must be 1, either as a number or as numeric text; any other value, or none,
        // throws.
        if (intValue(response.opt("status")) != 1) {
            throw IcashApiException(response.optString("error_message").ifBlank { "iCash $method failed" })
        }
        // The data value may be an object, an array or null; each caller checks which it got.
        return response.opt("data")
    }

    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    // Numbers may arrive as JSON numbers or as numeric strings.
    private fun intValue(raw: Any?): Int? = when (raw) {
        // JSON null counts as absent. Fractions are cut off, so "12.7" gives 12.
        null, JSONObject.NULL -> null
        is Number -> raw.toInt()
        else -> raw.toString().trim().toDoubleOrNull()?.toInt()
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    companion object {
        // Shared by every instance in the process.
        private val lastNonce = AtomicLong()

        /**
         * The nonce must go up on every call; the clock in milliseconds, bumped past the last one
         * sent, keeps it rising within this process.
         */
        private fun nextNonce(): Long =
            lastNonce.updateAndGet { last -> maxOf(last + 1, System.currentTimeMillis()) }

        /**
         * Upper-case hex of HMAC-SHA256(secretKey, nonce + WareHouseID + api_key).
         */
        private fun signature(nonce: Long, warehouseId: Int, apiKey: String, secretKey: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secretKey.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
            // Each byte is written as two upper-case hex digits, so a 32-byte MAC gives 64
            // characters.
            return mac.doFinal("$nonce$warehouseId$apiKey".toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02X".format(it) }
        }
    }
}
