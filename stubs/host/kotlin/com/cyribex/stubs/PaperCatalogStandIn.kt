// Stand-in for the label paper catalogue that NiimbotPaperCatalogClient asks for a roll's size:
// the scan-code lookup (form body) and the one-code lookup (JSON body), answering from
// paper-catalog.json. An unknown code gets an answer without sizes.
package com.cyribex.stubs

import org.json.JSONArray
import org.json.JSONObject

class PaperCatalogStandIn(data: JSONObject) {
    private val papers: JSONArray = data.getJSONArray("papers")

    fun handle(path: String, contentType: String?, body: String): Pair<Int, JSONObject> {
        val oneCode = when (path) {
            "/api/template/getCloudTemplateByScanCode" -> StandIns.parseForm(body)["oneCode"]
            "/api/template/getCloudTemplateByOneCode" ->
                JSONObject(body).optString("oneCode").takeIf { contentType?.startsWith("application/json") == true }
            else -> return 404 to JSONObject().put("code", 404).put("message", "Not found")
        }?.trim()
        val paper = (0 until papers.length()).map { papers.getJSONObject(it) }.firstOrNull { it.getString("oneCode") == oneCode }
            ?: return 200 to JSONObject().put("code", 1).put("message", "No template for this code").put("data", JSONObject.NULL)
        val found = JSONObject()
            .put("oneCode", oneCode)
            .put("name", paper.getString("name"))
            .put("labelWidth", paper.getInt("labelWidth"))
            .put("labelHeight", paper.getInt("labelHeight"))
        return 200 to JSONObject().put("code", 1).put("message", "success").put("data", found)
    }
}
