/*
 * Looks up a label's width and height in millimetres from a remote template service, given a paper
 * one-code. The public fetch first posts a form to the scan-code endpoint. If that throws for any
 * reason, it posts JSON to the one-code endpoint instead. Both responses go through the same
 * extraction, which searches the parsed JSON depth-first for the first object holding both a width
 * and a height, then converts the values to millimetres or rejects them. No state is kept between
 * calls, and each request opens and disconnects its own connection.
 */
package com.cyribex.data

import com.cyribex.model.PaperSizeInfo
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class NiimbotPaperCatalogClient {
    /**
     * Blank input is rejected before any network call, and a failure of the fallback endpoint
     * propagates to the caller.
     */
    fun fetchPaperSizeByOneCode(oneCode: String): PaperSizeInfo {
        val normalizedCode = oneCode.trim()

        if (normalizedCode.isBlank()) {
            throw IcashApiException("Paper one-code is required")
        }

        // Any failure of the scan-code endpoint falls back to the one-code endpoint.
        val primary = runCatching { fetchWithScanCodeEndpoint(normalizedCode) }.getOrNull()
        if (primary != null) {
            return primary
        }
        return fetchWithOneCodeEndpoint(normalizedCode)
    }

    private fun fetchWithScanCodeEndpoint(oneCode: String): PaperSizeInfo {
        val payload = linkedMapOf(
            "type" to "0",
            "oneCode" to oneCode
        )
        val response = postForm("/api/template/getCloudTemplateByScanCode", payload)
        return extractPaperSize(response, oneCode)
    }

    private fun fetchWithOneCodeEndpoint(oneCode: String): PaperSizeInfo {
        val body = JSONObject().put("oneCode", oneCode)
        val response = postJson("/api/template/getCloudTemplateByOneCode", body)
        return extractPaperSize(response, oneCode)
    }

    private fun extractPaperSize(response: JSONObject, oneCode: String): PaperSizeInfo {
        // Searches the data object first and then the whole response, so a size placed outside
        // data is still found.
        val root = response.optJSONObject("data") ?: response
        val directMatch = findPaperSizeCandidate(root) ?: findPaperSizeCandidate(response)
            ?: throw IcashApiException("NFS response did not include label width/height for code: $oneCode")
        return PaperSizeInfo(
            directMatch.first,
            directMatch.second,
            oneCode,
            "NFS Cloud"
        )
    }

    /**
     * Depth-first: an object's own width and height win over anything nested in it, and children
     * are tried in key or index order with the first hit returned. A pair rejected by
     * normalization counts as no match, so the search goes on into that object's children.
     */
    private fun findPaperSizeCandidate(node: Any?): Pair<Int, Int>? {
        return when (node) {
            is JSONObject -> {
                val direct = extractPairFromObject(node)
                if (direct != null) {
                    direct
                } else {
                    val keys = node.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val nested = findPaperSizeCandidate(node.opt(key))
                        if (nested != null) {
                            return nested
                        }
                    }
                    null
                }
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    val nested = findPaperSizeCandidate(node.opt(index))
                    if (nested != null) {
                        return nested
                    }
                }
                null
            }

            else -> null
        }
    }

    private fun extractPairFromObject(obj: JSONObject): Pair<Int, Int>? {
        val widthKeys = listOf("labelWidth", "paperWidth", "width", "realWidth", "templateWidth")
        val heightKeys = listOf("labelHeight", "paperHeight", "height", "realHeight", "templateHeight")

        // Keys are tried in list order and the first holding a positive number wins, so labelWidth
        // beats width when both are present.
        val width = widthKeys.asSequence()
            .mapNotNull { key -> parsePositiveInt(obj.opt(key)) }
            .firstOrNull()
        val height = heightKeys.asSequence()
            .mapNotNull { key -> parsePositiveInt(obj.opt(key)) }
            .firstOrNull()

        if (width == null || height == null) {
            return null
        }

        return normalizeMmPair(width, height)
    }

    private fun normalizeMmPair(width: Int, height: Int): Pair<Int, Int>? {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)

        // Example: 50 by 30 is already in range and is returned unchanged as millimetres.
        if (w in 6..250 && h in 6..250) {
            return w to h
        }

        // Values outside the millimetre range are treated as printer dots at 8 dots per mm.
        val widthMm = (w / 8.0).toInt()
        val heightMm = (h / 8.0).toInt()
        if (widthMm in 6..250 && heightMm in 6..250) {
            return widthMm to heightMm
        }

        // Example: 2400 by 800 gives 300 by 100, which is still out of range, so the result is
        // null.
        return null
    }

    /**
     * Numeric strings are parsed as doubles and truncated, so "40.9" gives 40. Anything that
     * truncates to zero or below gives null.
     */
    private fun parsePositiveInt(value: Any?): Int? {
        return when (value) {
            is Number -> value.toInt().takeIf { it > 0 }
            is String -> value.trim().toDoubleOrNull()?.toInt()?.takeIf { it > 0 }
            else -> null
        }
    }

    private fun postForm(endpoint: String, fields: Map<String, String>): JSONObject {
        // Fields are URL-encoded in the map's iteration order, which the linked map on the
        // scan-code path keeps as written.
        val body = fields.entries.joinToString("&") { (key, value) ->
            "${encode(key)}=${encode(value)}"
        }
        return request(endpoint, "application/x-www-form-urlencoded", body)
    }

    private fun postJson(endpoint: String, body: JSONObject): JSONObject {
        return request(endpoint, "application/json", body.toString())
    }

    private fun request(endpoint: String, contentType: String, body: String): JSONObject {
        val userAgent = "AppVersionName/1.0.0"
        val connection = (URL(NFS_BASE_URL + endpoint).openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        connection.connectTimeout = 12000
        connection.readTimeout = 16000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "cyriBex/1.0")
        connection.setRequestProperty("niimbot-user-agent", userAgent)

        return try {
            connection.outputStream.writer(StandardCharsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }

            val responseCode = connection.responseCode
            // Non-2xx responses read the error stream when one exists, so the server's message can
            // go into the exception.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }

            val responseText = BufferedReader(
                InputStreamReader(stream, StandardCharsets.UTF_8)
            ).use { reader -> reader.readText() }

            if (responseCode !in 200..299) {
                throw IcashApiException("NFS HTTP $responseCode: $responseText")
            }

            // A 2xx body that is not a JSON object makes this constructor throw, which triggers
            // the fallback on the scan-code path.
            JSONObject(responseText)
        } finally {
            // Runs on every path, including when writing, reading or parsing throws.
            connection.disconnect()
        }
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }

    companion object {
        private const val NFS_BASE_URL = "https://print.niimbot.com"
    }
}
