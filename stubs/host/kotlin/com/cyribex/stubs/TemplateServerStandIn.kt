// Stand-in for the label template server that IcashTemplateApiClient calls under <base>/api:
// icash/verify checks iCash credentials against the iCash stand-in's data and issues a bearer
// token; templates are listed (paged), created, updated (PATCH) and deleted, held in memory, and
// each of those refuses a missing or unknown token.
package com.cyribex.stubs

import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TemplateServerStandIn(private val credentials: IcashServerStandIn.Credentials) {
    /** Issued bearer tokens. */
    val tokens = mutableSetOf<String>()

    /** Stored templates by id, as the client sent them plus their id. */
    val templates = linkedMapOf<String, JSONObject>()

    /** Templates per page of the list. */
    var pageSize = 10

    private var nextId = 1

    fun handle(method: String, uri: URI, authorization: String?, body: String): Pair<Int, JSONObject?> {
        val path = uri.path.removePrefix("/api/")
        if (method == "POST" && path == "icash/verify") return verify(JSONObject(body.ifBlank { "{}" }))
        val token = authorization?.removePrefix("Bearer ")?.trim()
        if (token == null || token !in tokens) return 401 to message("Unauthenticated.")
        val id = path.removePrefix("templates/").takeIf { path.startsWith("templates/") }
        return when {
            method == "GET" && path == "templates" -> list(uri.query?.substringAfter("page=")?.toIntOrNull() ?: 1)
            method == "POST" && path == "templates" -> {
                val request = JSONObject(body)
                if (request.optString("name").isBlank()) {
                    return 422 to message("The given data was invalid.").put("errors", JSONObject().put("name", JSONArray().put("The name field is required.")))
                }
                val templateId = (nextId++).toString()
                templates[templateId] = request.put("id", templateId).put("template_id", templateId)
                201 to wrap(templates.getValue(templateId))
            }
            id != null && id !in templates -> 404 to message("Template not found.")
            method == "PATCH" && id != null -> {
                val stored = templates.getValue(id)
                JSONObject(body).let { changes -> changes.keys().forEach { stored.put(it, changes.get(it)) } }
                200 to wrap(stored.put("id", id).put("template_id", id))
            }
            method == "DELETE" && id != null -> {
                templates.remove(id)
                204 to null
            }
            else -> 405 to message("Method not allowed.")
        }
    }

    // The client sends the warehouse code under the key it was written with; it is read back
    // under that same key.
    private fun verify(request: JSONObject): Pair<Int, JSONObject> {
        val valid = request.optString("api_key") == credentials.apiKey &&
            request.optString("api_secret") == credentials.secretKey &&
            request.optString("") == credentials.warehouseId.toString() &&
            request.optInt("wh_user", -1) == credentials.userId
        if (!valid) return 401 to message("Invalid iCash credentials.")
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to JSONObject().put("data", JSONObject().put("access_token", token).put("token_type", "Bearer"))
    }

    private fun list(page: Int): Pair<Int, JSONObject> {
        val all = templates.values.toList()
        val lastPage = maxOf(1, (all.size + pageSize - 1) / pageSize)
        return 200 to JSONObject()
            .put("data", JSONArray(all.drop((page - 1) * pageSize).take(pageSize)))
            .put("meta", JSONObject().put("current_page", page).put("last_page", lastPage))
    }

    private fun wrap(template: JSONObject) = JSONObject().put("data", JSONObject().put("template", template))

    private fun message(text: String) = JSONObject().put("message", text)
}
