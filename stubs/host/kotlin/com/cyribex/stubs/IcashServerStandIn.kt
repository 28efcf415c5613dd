// Stand-in for the iCash server's client API (POST /clientapi/v1/<method>, form fields in, the
// {nonce, status, data | error_message} envelope out), answering from icash-stand-in.json. It
// checks the HMAC signature against the data's key pair, keeps sessions, and filters, sorts and
// pages its lists the way the API describes. get-firm and get-tax-groups are the app's names for
// the firm details and tax groups, which the public API leaves undocumented.
package com.cyribex.stubs

import java.nio.charset.StandardCharsets
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class IcashServerStandIn(data: JSONObject) {
    data class Credentials(val apiKey: String, val secretKey: String, val warehouseId: Int, val userId: Int)

    val credentials: Credentials = data.getJSONObject("credentials").let {
        Credentials(it.getString("apiKey"), it.getString("secretKey"), it.getInt("warehouseId"), it.getInt("userId"))
    }
    private val firm = data.getJSONObject("firm")
    private val taxGroups = data.getJSONArray("taxGroups")
    private val stores = data.getJSONArray("stores")
    private val saleItems = objects(data.getJSONArray("saleItems"))
    private val contragents = objects(data.getJSONArray("contragents"))
    private val operations = objects(data.getJSONArray("operations"))

    /** Session ids handed out by login. */
    val sessions = mutableSetOf<String>()
    private var lastNonce = 0L

    private class Refusal(message: String) : Exception(message)

    fun handle(path: String, form: Map<String, String>): JSONObject {
        val envelope = JSONObject().put("nonce", form["nonce"].orEmpty())
        return try {
            envelope.put("status", 1).put("data", answer(path.removePrefix("/clientapi/v1/"), form))
        } catch (refusal: Refusal) {
            envelope.put("status", 0).put("error_message", refusal.message)
        }
    }

    private fun answer(method: String, form: Map<String, String>): Any {
        val nonce = form["nonce"]?.toLongOrNull() ?: throw Refusal("Missing value for nonce")
        val expected = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(credentials.secretKey.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
            doFinal("$nonce${form["WareHouseID"]}${form["api_key"]}".toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02X".format(it) }
        }
        if (form["api_key"] != credentials.apiKey || form["signature"] != expected ||
            form["WareHouseID"] != credentials.warehouseId.toString()
        ) {
            throw Refusal("Authentication Error")
        }
        if (nonce <= lastNonce) throw Refusal("Wrong value for nonce")
        lastNonce = nonce
        if (method == "login") {
            if (form["UserID"] != credentials.userId.toString()) throw Refusal("Authentication Error")
            val sessionId = UUID.randomUUID().toString().replace("-", "")
            sessions += sessionId
            return JSONObject().put("session_id", sessionId)
        }
        val session = form["ses"] ?: throw Refusal("Missing value for ses")
        if (session !in sessions) throw Refusal("Session expired")
        return when (method) {
            "get-stores" -> stores
            "get-firm" -> firm
            "get-tax-groups" -> taxGroups
            "get-sale-items" -> list(saleItems, form, aliases = mapOf("SaleItemBarcode" to "SaleItemBarcodeBarcode"))
            "get-contragents" -> list(contragents, form)
            "operations-list" -> list(
                operations.map { JSONObject(it.toString()).apply { remove("OperationSaleItems") } },
                form,
                setDefaults = mapOf("OperationType" to "Sell,ReturnClient", "OperationStatus" to "NORMAL"),
            )
            "get-operation" -> {
                val id = form["OperationID"]?.toIntOrNull() ?: throw Refusal("Missing value for OperationID")
                filter(operations.filter { it.getInt("OperationID") == id }, form - "OperationID").firstOrNull()
                    ?: throw Refusal("Wrong value for OperationID")
            }
            else -> throw Refusal("Unknown method $method")
        }
    }

    /**
     * The documented list method: filters, then sort and order, then offset and count (at most
     * 100), answered as {TotalRecords, Data}.
     */
    private fun list(
        records: List<JSONObject>,
        form: Map<String, String>,
        aliases: Map<String, String> = emptyMap(),
        setDefaults: Map<String, String> = emptyMap(),
    ): JSONObject {
        val filtered = filter(records, setDefaults + form, aliases)
        val sort = form["sort"]?.let { aliases[it] ?: it }
        if (sort != null && records.none { it.has(sort) }) throw Refusal("Wrong value for sort")
        val descending = when (form["order"]?.uppercase() ?: "ASC") {
            "ASC" -> false
            "DESC" -> true
            else -> throw Refusal("Wrong value for order")
        }
        val offset = form["offset"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw Refusal("Wrong value for offset") } ?: 0
        val count = form["count"]?.let { it.toIntOrNull()?.takeIf { n -> n in 1..100 } ?: throw Refusal("Wrong value for count") } ?: 10
        val sorted = if (sort == null) filtered else filtered.sortedWith { a, b -> compareFieldValues(a.opt(sort), b.opt(sort)) }
        val ordered = if (descending) sorted.reversed() else sorted
        return JSONObject()
            .put("TotalRecords", filtered.size)
            .put("Data", JSONArray(ordered.drop(offset).take(count)))
    }

    /**
     * A number field matches exactly, a set field (comma-separated values of OperationType or
     * OperationStatus) by membership, any other text field by a case-insensitive part.
     */
    private fun filter(records: List<JSONObject>, form: Map<String, String>, aliases: Map<String, String> = emptyMap()): List<JSONObject> {
        val filters = form.filterKeys { it !in PROTOCOL_FIELDS }.mapKeys { aliases[it.key] ?: it.key }
        filters.keys.firstOrNull { key -> records.none { it.has(key) } && key !in SET_VALUES }
            ?.let { throw Refusal("Wrong value for $it") }
        return records.filter { record ->
            filters.all { (key, wanted) ->
                val value = record.opt(key)
                val allowed = SET_VALUES[key]
                when {
                    allowed != null -> {
                        val requested = wanted.split(',').map { it.trim() }
                        requested.firstOrNull { item -> allowed.none { it.equals(item, ignoreCase = true) } }
                            ?.let { throw Refusal("Wrong value for $key") }
                        requested.any { it.equals(value?.toString(), ignoreCase = true) }
                    }
                    value is Number -> wanted.toDoubleOrNull() == value.toDouble()
                    else -> value?.toString().orEmpty().contains(wanted, ignoreCase = true)
                }
            }
        }
    }

    // Numbers, and texts that read as numbers (prices), compare by value; other texts ignore case.
    private fun compareFieldValues(a: Any?, b: Any?): Int {
        val x = a?.toString()?.toDoubleOrNull()
        val y = b?.toString()?.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a?.toString().orEmpty().compareTo(b?.toString().orEmpty(), ignoreCase = true)
    }

    private companion object {
        val PROTOCOL_FIELDS = setOf("api_key", "nonce", "signature", "WareHouseID", "UserID", "ses", "sort", "order", "offset", "count")
        val SET_VALUES = mapOf(
            "OperationType" to setOf("Sell", "ReturnClient", "Delivery"),
            "OperationStatus" to setOf("TEMP", "NORMAL", "EDITED", "DELETED", "FOR_DOWNLOAD", "DOWNLOADED", "POS_OPEN"),
        )

        fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }
    }
}
