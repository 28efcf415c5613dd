/*
 * Talks to a remote label-template HTTP API: it exchanges key, secret and warehouse data for a
 * bearer token, then lists, creates, updates and deletes templates with that token. Every public
 * call goes through requestJson, which builds the URL with endpointUrl, sends optional JSON, and
 * either returns the parsed body or throws IcashTemplateApiException carrying the HTTP status.
 * Responses are read defensively: the extract helpers probe several nesting layouts and key
 * spellings in a fixed order, and parseTemplate fills gaps with defaults. Callers obtain a token
 * from verifyIcashCredentials and pass it to the template methods; the client itself holds no
 * mutable state.
 */
package com.cyribex.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * defaultBaseUrl is used whenever a method's baseUrl argument is omitted, and also when a passed
 * baseUrl is blank after trimming (see endpointUrl).
 */
class IcashTemplateApiClient(
    private val defaultBaseUrl: String = DEFAULT_BASE_URL,
) {
    /**
     * Posts the credentials to icash/verify without an Authorization header and returns the token
     * found by extractVerifyResult; key and secret are trimmed before sending.
     */
    fun verifyIcashCredentials(
        apiKey: String,
        apiSecret: String,
        warehouseCode: String,
        warehouseUser: Int,
        warehouseName: String?,
        baseUrl: String = defaultBaseUrl,
    ): IcashTemplateVerifyResult {
        val normalizedWarehouseCode = warehouseCode.trim()
        // A blank warehouse code is rejected locally, before any network request is made.
        if (normalizedWarehouseCode.isBlank()) {
            throw IcashTemplateApiException("Template API verify requires warehouse code (wh)")
        }
        val body = JSONObject().apply {
            put("api_key", apiKey.trim())
            put("api_secret", apiSecret.trim())
            put("", normalizedWarehouseCode)
            put("wh_user", warehouseUser)
            // wh_name is sent only when the name is non-null and non-blank after trimming;
            // otherwise the key is absent rather than empty.
            warehouseName?.trim()?.takeIf { it.isNotBlank() }?.let { put("wh_name", it) }
        }
        val response = requestJson(baseUrl, "icash/verify", "POST", null, body)
        return extractVerifyResult(response)
    }

    /**
     * Fetches the first page, then, if pagination metadata reports more pages, requests the rest
     * one after another and merges every template. Example: current_page 1 and last_page 250 means
     * pages 2 to 100 are fetched because of MAX_TEMPLATE_PAGES, so templates on pages 101 to 250
     * are not returned.
     */
    fun listTemplates(
        bearerToken: String,
        baseUrl: String = defaultBaseUrl,
    ): List<IcashTemplateRecord> {
        val responses = mutableListOf<JSONObject>()
        val firstResponse = requestJson(
            baseUrl = baseUrl,
            path = "templates",
            method = "GET",
            bearerToken = bearerToken,
            body = null,
        )
        responses += firstResponse

        val pagination = extractPagination(firstResponse)
        // When extractPagination finds no usable metadata it returns null, and only the first
        // response is used.
        if (pagination != null && pagination.lastPage > pagination.currentPage) {
            val cappedLastPage = pagination.lastPage.coerceAtMost(MAX_TEMPLATE_PAGES)
            // A failing page request throws out of the method, and the pages already read are
            // discarded.
            for (page in (pagination.currentPage + 1)..cappedLastPage) {
                val pageResponse = requestJson(
                    baseUrl = baseUrl,
                    path = "templates?page=$page",
                    method = "GET",
                    bearerToken = bearerToken,
                    body = null,
                )
                responses += pageResponse
            }
        }

        // Keyed by id, so a template repeated across pages keeps the position where it first
        // appeared but takes the data from the later page; the linked map preserves insertion
        // order.
        val byId = linkedMapOf<String, IcashTemplateRecord>()
        responses.forEach { response ->
            val templateArray = extractTemplateArray(response)
            for (index in 0 until templateArray.length()) {
                // Non-object array entries are skipped silently, whereas an object without an id
                // makes parseTemplate throw and aborts the whole listing.
                val source = templateArray.optJSONObject(index) ?: continue
                val template = parseTemplate(source)
                byId[template.id] = template
            }
        }

        return byId.values.toList()
    }

    /**
     * POSTs the payload and parses the returned template; a success response with no recognisable
     * template object throws instead of returning partial data.
     */
    fun createTemplate(
        bearerToken: String,
        request: IcashTemplateUpsertRequest,
        baseUrl: String = defaultBaseUrl,
    ): IcashTemplateRecord {
        val response = requestJson(
            baseUrl = baseUrl,
            path = "templates",
            method = "POST",
            bearerToken = bearerToken,
            body = buildTemplatePayload(request),
        )
        val source = extractTemplateObject(response)
            ?: throw IcashTemplateApiException("Template API create response is missing template data")
        return parseTemplate(source)
    }

    /**
     * PATCHes templates/{id} with the same payload shape that createTemplate sends; the id is
     * trimmed before it goes into the path.
     */
    fun updateTemplate(
        bearerToken: String,
        templateId: String,
        request: IcashTemplateUpsertRequest,
        baseUrl: String = defaultBaseUrl,
    ): IcashTemplateRecord {
        val normalizedId = templateId.trim()
        if (normalizedId.isBlank()) {
            throw IcashTemplateApiException("Template ID is required for update")
        }
        val response = requestJson(
            baseUrl = baseUrl,
            path = "templates/$normalizedId",
            method = "PATCH",
            bearerToken = bearerToken,
            body = buildTemplatePayload(request),
        )
        val source = extractTemplateObject(response)
            ?: throw IcashTemplateApiException("Template API update response is missing template data")
        return parseTemplate(source)
    }

    /**
     * Sends DELETE and ignores the response body; success is signalled only by not throwing,
     * because readResponse throws on any non-2xx status.
     */
    fun deleteTemplate(
        bearerToken: String,
        templateId: String,
        baseUrl: String = defaultBaseUrl,
    ) {
        val normalizedId = templateId.trim()
        if (normalizedId.isBlank()) {
            throw IcashTemplateApiException("Template ID is required for delete")
        }
        requestJson(
            baseUrl = baseUrl,
            path = "templates/$normalizedId",
            method = "DELETE",
            bearerToken = bearerToken,
            body = null,
        )
    }

    /**
     * Writes the sizes twice, in nested label and paper objects and in flat top-level fields, each
     * clamped to at least 1. Example: templateWidthMm 0 becomes 1 in both label.width and
     * template_width.
     */
    internal fun buildTemplatePayload(request: IcashTemplateUpsertRequest): JSONObject {
        return JSONObject().apply {
            put("name", request.name)
            // set_default is omitted entirely when null rather than sent as false or as JSON null.
            request.setDefault?.let { put("set_default", it) }
            put(
                "label",
                JSONObject().apply {
                    put("width", request.templateWidthMm.coerceAtLeast(1))
                    put("height", request.templateHeightMm.coerceAtLeast(1))
                    put("show_border", request.showTemplateBorder)
                },
            )
            put(
                "paper",
                JSONObject().apply {
                    put("width", request.pageWidthMm.coerceAtLeast(1))
                    put("height", request.pageHeightMm.coerceAtLeast(1))
                    // Optional paper identifiers are trimmed and left out when blank.
                    request.paperOneCode?.trim()?.takeIf { it.isNotBlank() }?.let { put("paper_one_code", it) }
                    request.paperSourceLabel?.trim()?.takeIf { it.isNotBlank() }?.let { put("source_label", it) }
                },
            )
            request.elements?.let { put("elements", it) }

            // Flat copies of the nested label and paper fields.
            put("template", request.template)
            put("template_width", request.templateWidthMm.coerceAtLeast(1))
            put("template_height", request.templateHeightMm.coerceAtLeast(1))
            put("page_width", request.pageWidthMm.coerceAtLeast(1))
            put("page_height", request.pageHeightMm.coerceAtLeast(1))
            put("show_template_border", request.showTemplateBorder)
            // The schema goes under both schema and template_schema. JSONObject, JSONArray and
            // String values are stored as they are; any other type is stringified. A null schema
            // sends an explicit JSON null for template_schema only and no schema key.
            when (val schema = request.templateSchema) {
                null -> put("template_schema", JSONObject.NULL)
                is JSONObject -> {
                    put("schema", schema)
                    put("template_schema", schema)
                }
                is JSONArray -> {
                    put("schema", schema)
                    put("template_schema", schema)
                }
                is String -> {
                    put("schema", schema)
                    put("template_schema", schema)
                }
                else -> {
                    val asString = schema.toString()
                    put("schema", asString)
                    put("template_schema", asString)
                }
            }
        }
    }

    /**
     * Looks for fields first in data.data, else in data, else at the top level, and falls back to
     * the top-level response for each field. token_type defaults to Bearer, so a body of
     * {"data":{"token":"x"}} yields type Bearer and token x.
     */
    internal fun extractVerifyResult(response: JSONObject): IcashTemplateVerifyResult {
        val dataObject = response.optJSONObject("data")
        val source = dataObject?.optJSONObject("data") ?: dataObject ?: response
        val tokenType = firstNonBlank(source.optString("token_type"), response.optString("token_type")) ?: "Bearer"
        val token = firstNonBlank(
            source.optString("access_token"),
            source.optString("token"),
            response.optString("access_token"),
            response.optString("token"),
        ).orEmpty()
        // A 2xx verify response without any token counts as a failure, so callers never receive an
        // empty token.
        if (token.isBlank()) {
            throw IcashTemplateApiException("Template API verify succeeded but token is missing")
        }
        return IcashTemplateVerifyResult(
            tokenType = tokenType,
            token = token,
        )
    }

    /**
     * Returns the first JSON array found, checking the top-level data array, then arrays under
     * data.data, then under data, then data.templates.data, then top-level templates and items. An
     * unrecognised shape yields an empty array, so listTemplates returns nothing instead of
     * failing.
     */
    private fun extractTemplateArray(response: JSONObject): JSONArray {
        response.optJSONArray("data")?.let { return it }
        val dataObject = response.optJSONObject("data")
        dataObject?.optJSONObject("data")?.optJSONArray("data")?.let { return it }
        dataObject?.optJSONObject("data")?.optJSONArray("templates")?.let { return it }
        dataObject?.optJSONObject("data")?.optJSONArray("items")?.let { return it }
        dataObject?.optJSONArray("data")?.let { return it }
        dataObject?.optJSONArray("templates")?.let { return it }
        dataObject?.optJSONArray("items")?.let { return it }
        dataObject?.optJSONObject("templates")?.optJSONArray("data")?.let { return it }
        response.optJSONArray("templates")?.let { return it }
        response.optJSONArray("items")?.let { return it }
        response.optJSONObject("templates")?.optJSONArray("data")?.let { return it }
        return JSONArray()
    }

    /**
     * Prefers an object nested under data (data.data, then data.template, then data.item) before
     * top-level template or item. Null means no match, which createTemplate and updateTemplate
     * turn into an exception.
     */
    private fun extractTemplateObject(response: JSONObject): JSONObject? {
        response.optJSONObject("data")?.let { dataObject ->
            dataObject.optJSONObject("data")?.let { return it }
            dataObject.optJSONObject("template")?.let { return it }
            dataObject.optJSONObject("item")?.let { return it }
            if (dataObject.has("")) return dataObject
        }
        response.optJSONObject("template")?.let { return it }
        response.optJSONObject("item")?.let { return it }
        if (response.has("")) return response
        return null
    }

    /**
     * Accepts snake_case and camelCase spellings and prefers the nested label and paper values
     * over flat fields. The id is the first non-blank of the candidate keys, with template_id and
     * templateId as fallbacks, and toString lets numeric ids such as 42 become "42".
     */
    internal fun parseTemplate(source: JSONObject): IcashTemplateRecord {
        val id = firstNonBlank(
            source.opt("")?.toString(),
            source.opt("template_id")?.toString(),
            source.opt("templateId")?.toString(),
        ).orEmpty()
        if (id.isBlank()) {
            throw IcashTemplateApiException("Template API returned a template without id")
        }

        // A missing name falls back to "Template " plus the id, so id 42 gives "Template 42".
        val name = firstNonBlank(
            source.optString("name"),
            source.optString("template_name"),
            source.optString("templateName"),
        ) ?: "Template $id"
        val template = firstNonBlank(
            source.optString("template"),
            source.optString("template_text"),
            source.optString("templateText"),
            source.optString("content"),
        ).orEmpty()

        val label = source.optJSONObject("label")
        val paper = source.optJSONObject("paper")
        // When no schema key holds a value, a schema is built from an elements array; if that is
        // absent too, the schema is null.
        val templateSchema = parseTemplateSchema(
            firstJsonValue(source.opt("schema"), source.opt("template_schema"), source.opt("templateSchema"))
                ?: integrationSchemaFromTemplate(source),
        )

        // Sizes fall back to 40 by 30 for both label and page when they are missing, non-numeric
        // or not positive. Fractional values are truncated, so "38.7" becomes 38. The border flag
        // defaults to false.
        return IcashTemplateRecord(
            id = id,
            name = name,
            template = template,
            templateSchema = templateSchema,
            templateWidthMm = parsePositiveInt(
                firstJsonValue(label?.opt("width"), source.opt("template_width"), source.opt("templateWidth")),
                40,
            ),
            templateHeightMm = parsePositiveInt(
                firstJsonValue(label?.opt("height"), source.opt("template_height"), source.opt("templateHeight")),
                30,
            ),
            pageWidthMm = parsePositiveInt(
                firstJsonValue(paper?.opt("width"), source.opt("page_width"), source.opt("pageWidth")),
                40,
            ),
            pageHeightMm = parsePositiveInt(
                firstJsonValue(paper?.opt("height"), source.opt("page_height"), source.opt("pageHeight")),
                30,
            ),
            showTemplateBorder = parseBoolean(
                firstJsonValue(
                    label?.opt("show_border"),
                    label?.opt("border"),
                    source.opt("show_template_border"),
                    source.opt("showTemplateBorder"),
                ),
            ),
        )
    }

    /**
     * Wraps the source's elements array in an object with fixed app, version, coordinate_unit and
     * canvas_dpi fields. It copies the paper code and source label only when present and
     * non-blank, under either spelling. Without elements it returns null.
     */
    private fun integrationSchemaFromTemplate(source: JSONObject): JSONObject? {
        val elements = source.optJSONArray("elements") ?: return null
        return JSONObject().apply {
            put("app", "icash-template-api")
            put("version", 1)
            put("coordinate_unit", "mm")
            put("canvas_dpi", 203)
            put("elements", elements)
            source.optJSONObject("paper")?.let { paper ->
                firstNonBlank(paper.optString("paper_one_code"), paper.optString("paperOneCode"))
                    ?.let { put("paper_one_code", it) }
                firstNonBlank(paper.optString("source_label"), paper.optString("sourceLabel"))
                    ?.let { put("paper_source_label", it) }
            }
        }
    }

    /**
     * Skips only Kotlin null and JSONObject.NULL, keeping empty strings and zeros. The first
     * present key therefore wins even if it later fails to parse: label.width "abc" falls back to
     * 40 even when template_width is 50.
     */
    private fun firstJsonValue(vararg values: Any?): Any? {
        return values.firstOrNull { it != null && it != JSONObject.NULL }
    }

    /**
     * Checks the response root, then data, meta, pagination, data.meta and data.pagination, and
     * returns the first candidate with a positive current page and a last page not below it.
     */
    private fun extractPagination(response: JSONObject): Pagination? {
        val candidates = listOfNotNull(
            response,
            response.optJSONObject("data"),
            response.optJSONObject("meta"),
            response.optJSONObject("pagination"),
            response.optJSONObject("data")?.optJSONObject("meta"),
            response.optJSONObject("data")?.optJSONObject("pagination"),
        )

        candidates.forEach { candidate ->
            val currentPage = parsePageNumber(
                candidate.opt("current_page"),
                candidate.opt("currentPage"),
                candidate.opt("page"),
            )
            if (currentPage != null) {
                val lastPage = parsePageNumber(
                    candidate.opt("last_page"),
                    candidate.opt("lastPage"),
                    candidate.opt("total_pages"),
                    candidate.opt("totalPages"),
                )
                // Example: current_page 3 with last_page 2 is rejected, and the next candidate is
                // tried.
                if (lastPage != null && currentPage > 0 && lastPage >= currentPage) {
                    return Pagination(currentPage = currentPage, lastPage = lastPage)
                }
            }
        }
        return null
    }

    /**
     * Returns the first value that parses to a positive integer, so a zero or unparseable
     * current_page falls through to currentPage or page. Numbers are truncated (2.9 becomes 2),
     * but decimal strings such as "2.0" do not parse and are skipped.
     */
    private fun parsePageNumber(vararg values: Any?): Int? {
        for (value in values) {
            val parsed = when (value) {
                null, JSONObject.NULL -> null
                is Number -> value.toInt()
                is String -> value.trim().toIntOrNull()
                else -> value.toString().trim().toIntOrNull()
            }
            if (parsed != null && parsed > 0) return parsed
        }
        return null
    }

    /**
     * JSON containers pass through unchanged. Strings are trimmed, and blank text or the word null
     * becomes null. Text starting with { or [ is parsed, keeping the trimmed text if parsing
     * fails. Other types such as numbers pass through unchanged.
     */
    private fun parseTemplateSchema(raw: Any?): Any? {
        if (raw == null || raw == JSONObject.NULL) return null
        return when (raw) {
            is JSONObject, is JSONArray -> raw
            is String -> {
                val text = raw.trim()
                if (text.isBlank() || text.equals("null", ignoreCase = true)) {
                    null
                } else if (text.startsWith("{")) {
                    runCatching { JSONObject(text) }.getOrNull() ?: text
                } else if (text.startsWith("[")) {
                    runCatching { JSONArray(text) }.getOrNull() ?: text
                } else {
                    text
                }
            }
            else -> raw
        }
    }

    /**
     * Opens one connection per call, with a 15 s connect and a 20 s read timeout. It always sends
     * JSON Accept and Content-Type headers and adds a Bearer header only for a non-blank token. A
     * blank 2xx body returns an empty JSONObject, a non-JSON 2xx body throws with the status, and
     * finally disconnects on every path.
     */
    private fun requestJson(
        baseUrl: String,
        path: String,
        method: String,
        bearerToken: String?,
        body: JSONObject?,
    ): JSONObject {
        val url = endpointUrl(baseUrl, path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            // doOutput is enabled only when there is a body, and it has to be set before the
            // output stream is requested.
            doOutput = body != null
        }

        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }
            }
            val responseText = readResponse(connection)
            if (responseText.isBlank()) return JSONObject()
            return runCatching { JSONObject(responseText) }.getOrElse {
                throw IcashTemplateApiException(
                    "Template API returned non-JSON response",
                    statusCode = connection.responseCode,
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reading responseCode sends the request and waits for the reply. A non-2xx body is read from
     * errorStream, or from inputStream when errorStream is null, and is fully read before being
     * turned into an exception.
     */
    private fun readResponse(connection: HttpURLConnection): String {
        val statusCode = connection.responseCode
        val stream = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }
        val body = stream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        if (statusCode !in 200..299) {
            throw parseHttpError(statusCode, body)
        }
        return body
    }

    /**
     * Uses the most specific message available: the first validation error, then the JSON message,
     * then the raw body, then a generic text, prefixed with the status. Example: 422 with
     * {"errors":{"name":["Name is required"]}} becomes "HTTP 422: Name is required".
     */
    private fun parseHttpError(statusCode: Int, body: String): IcashTemplateApiException {
        val json = runCatching { JSONObject(body) }.getOrNull()
        val validationError = extractValidationError(json?.optJSONObject("errors"))
        val message = firstNonBlank(
            validationError,
            json?.optString("message")?.trim(),
            body.trim().takeIf { it.isNotBlank() },
            "Template API request failed",
        ).orEmpty()
        return IcashTemplateApiException(
            message = "HTTP $statusCode: $message",
            statusCode = statusCode,
        )
    }

    /**
     * Returns the first non-blank message, taking element 0 of array values or a plain string;
     * other value types are skipped. With several fields, which one wins follows the JSONObject's
     * key iteration order.
     */
    private fun extractValidationError(errors: JSONObject?): String? {
        errors ?: return null
        val keys = errors.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = errors.opt(key)
            when (value) {
                is JSONArray -> {
                    value.optString(0).trim().takeIf { it.isNotBlank() }?.let { return it }
                }
                is String -> {
                    value.trim().takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Returns the chosen value trimmed, or null when every value is null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim()
    }

    private fun parsePositiveInt(raw: Any?, fallback: Int): Int {
        val parsed = when (raw) {
            null, JSONObject.NULL -> null
            is Number -> raw.toInt()
            is String -> raw.trim().toDoubleOrNull()?.toInt()
            else -> raw.toString().trim().toDoubleOrNull()?.toInt()
        }
        // Zero and negative results, such as "-5", also fall back, so callers always get a
        // positive size.
        return parsed?.takeIf { it > 0 } ?: fallback
    }

    /**
     * Accepts booleans, non-zero numbers, and the strings "1", "true" or "yes" in any case;
     * anything else, including null, is false.
     */
    private fun parseBoolean(raw: Any?): Boolean {
        return when (raw) {
            null, JSONObject.NULL -> false
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> {
                val normalized = raw.trim().lowercase(Locale.ROOT)
                normalized == "1" || normalized == "true" || normalized == "yes"
            }
            else -> false
        }
    }

    private fun endpointUrl(baseUrl: String, path: String): URL {
        val normalizedBaseInput = baseUrl.trim().ifBlank { defaultBaseUrl }
        // Plain http is upgraded to https; any other protocol is rejected.
        val normalizedBase = when {
            normalizedBaseInput.startsWith("https://", ignoreCase = true) -> normalizedBaseInput
            normalizedBaseInput.startsWith("http://", ignoreCase = true) -> "https://${normalizedBaseInput.substring(7)}"
            normalizedBaseInput.contains("://") -> throw IcashTemplateApiException("Invalid template API base URL protocol. Use HTTPS.")
            else -> "https://$normalizedBaseInput"
        }
        val apiBase = if (normalizedBase.endsWith("/api") || normalizedBase.contains("/api/")) {
            normalizedBase
        } else {
            "$normalizedBase/api"
        }
        val normalizedPath = path.trim()
        val finalUrl = if (apiBase.endsWith("/$normalizedPath")) {
            apiBase
        } else {
            "$apiBase/$normalizedPath"
        }
        // A malformed result is reported with the caller's original baseUrl rather than the URL
        // that was built.
        return try {
            URL(finalUrl)
        } catch (e: Exception) {
            throw IcashTemplateApiException("Invalid template API base URL: $baseUrl")
        }
    }

    /**
     * Both pages are positive and lastPage is never below currentPage, because extractPagination
     * builds this only after checking both.
     */
    private data class Pagination(
        val currentPage: Int,
        val lastPage: Int,
    )

    companion object {
        const val DEFAULT_BASE_URL = "https://extra.service.example"
        /**
         * Highest page listTemplates will request, so one listing makes at most 100 page requests.
         */
        private const val MAX_TEMPLATE_PAGES = 100
    }
}
