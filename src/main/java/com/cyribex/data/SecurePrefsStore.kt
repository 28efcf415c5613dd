/*
 * Keeps the app's login sessions, printer profiles, label templates and a few UI selections in one
 * encrypted preferences file. Each structured value is turned into a JSON string and stored under
 * its own key. On load, that string is parsed back into model objects, and missing fields get
 * defaults. Loaders wrap parsing in runCatching, so damaged data reads as null or an empty list
 * rather than throwing. Every save replaces the whole value under its key, so callers load a list,
 * change it and save all of it back.
 */
package com.cyribex.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.cyribex.model.IcashSessionData
import com.cyribex.model.IcashTemplateSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import org.json.JSONArray
import org.json.JSONObject

/**
 * All reads and writes go through the single lazily opened prefs instance, so one store per
 * Context is enough and methods can be called in any order.
 */
class SecurePrefsStore(context: Context) {

    /**
     * Built on first access, not in the constructor, so the keystore-backed master key and
     * encrypted file are only set up when something is first read or written.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names are encrypted deterministically with SIV and values with GCM, so the same
        // logical key always maps to the same stored entry and lookups by name still work.
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Returns null when nothing is stored, or when parsing fails for any reason, such as bad JSON,
     * a missing required string or an unparseable id.
     */
    fun loadSession(): IcashSessionData? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            // Ids go through parseIntValue so both numeric and string forms load; for example "12"
            // and 12 both give 12.
            val warehouseId = parseIntValue(obj.opt("warehouseId"))
                ?: error("Missing warehouseId")
            val userId = parseIntValue(obj.opt("userId"))
                ?: error("Missing userId")
            IcashSessionData(
                baseUrl = obj.getString("baseUrl"),
                templateApiBaseUrl = normalizeNullableString(obj.opt("templateApiBaseUrl")) ?: DEFAULT_TEMPLATE_API_BASE_URL,
                apiKey = obj.getString("apiKey"),
                secretKey = obj.getString("secretKey"),
                warehouseCode = normalizeNullableString(obj.opt("warehouseCode"))
                    ?: warehouseId.toString(),
                warehouseId = warehouseId,
                userId = userId,
                sessionId = obj.getString("sessionId"),
                firmFields = readStringMap(obj.optJSONObject("firmFields")),
                taxGroupNames = readIntStringMap(obj.optJSONObject("taxGroupNames")),
                selectedStoreId = if (obj.has("selectedStoreId")) obj.optInt("selectedStoreId") else null,
                selectedStoreName = obj.optString("selectedStoreName").ifBlank { null },
                lastSuccessfulConnectionAt = obj.optLong("lastSuccessfulConnectionAt", 0L)
            )
        }.getOrNull()
    }

    /**
     * Writes the whole session as one JSON string; apply() commits in memory at once and persists
     * to disk in the background.
     */
    fun saveSession(session: IcashSessionData) {
        val obj = JSONObject().apply {
            put("baseUrl", session.baseUrl)
            put("templateApiBaseUrl", session.templateApiBaseUrl)
            put("apiKey", session.apiKey)
            put("secretKey", session.secretKey)
            put("warehouseCode", session.warehouseCode)
            put("warehouseId", session.warehouseId)
            put("userId", session.userId)
            put("sessionId", session.sessionId)
            put("firmFields", JSONObject(session.firmFields))
            // JSON object keys must be strings, so tax group ids such as 3 are saved as "3";
            // readIntStringMap turns them back into ints on load.
            put("taxGroupNames", JSONObject(session.taxGroupNames.mapKeys { it.key.toString() }))
            put("selectedStoreId", session.selectedStoreId)
            put("selectedStoreName", session.selectedStoreName)
            put("lastSuccessfulConnectionAt", session.lastSuccessfulConnectionAt)
        }
        prefs.edit().putString(KEY_SESSION, obj.toString()).apply()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /**
     * Returns null when nothing is stored, when the JSON cannot be parsed, or when userId cannot
     * be read as an int.
     */
    fun loadTemplateSession(): IcashTemplateSessionData? {
        val raw = prefs.getString(KEY_TEMPLATE_SESSION, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            IcashTemplateSessionData(
                baseUrl = normalizeNullableString(obj.opt("baseUrl")) ?: DEFAULT_TEMPLATE_API_BASE_URL,
                apiKey = obj.getString("apiKey"),
                warehouseCode = normalizeNullableString(obj.opt("warehouseCode"))
                    ?: normalizeNullableString(obj.opt("warehouseId"))
                    ?: "",
                userId = parseIntValue(obj.opt("userId")) ?: return@runCatching null,
                tokenType = obj.optString("tokenType", "Bearer"),
                token = obj.getString("token"),
                lastVerifiedAt = obj.optLong("lastVerifiedAt", 0L)
            )
        }.getOrNull()
    }

    /**
     * Replaces the stored template session entirely, using the field names loadTemplateSession
     * reads back.
     */
    fun saveTemplateSession(session: IcashTemplateSessionData) {
        val obj = JSONObject().apply {
            put("baseUrl", session.baseUrl)
            put("apiKey", session.apiKey)
            put("warehouseCode", session.warehouseCode)
            put("userId", session.userId)
            put("tokenType", session.tokenType)
            put("token", session.token)
            put("lastVerifiedAt", session.lastVerifiedAt)
        }
        prefs.edit().putString(KEY_TEMPLATE_SESSION, obj.toString()).apply()
    }

    fun clearTemplateSession() {
        prefs.edit().remove(KEY_TEMPLATE_SESSION).apply()
    }

    /**
     * Non-object array entries are skipped one by one, but an error anywhere else in parsing makes
     * the whole result an empty list.
     */
    fun loadPrinters(): List<PrinterProfile> {
        val raw = prefs.getString(KEY_PRINTERS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (index in 0 until arr.length()) {
                    val obj = arr.optJSONObject(index) ?: continue
                    // An absent transportKind reads as an empty string, which matches no constant,
                    // so the default applies: a macAddress of "USB" gives USB, and anything else
                    // gives BLUETOOTH_CLASSIC.
                    val transportKind = enumValueOrDefault(
                        obj.optString("transportKind"),
                        if (obj.optString("macAddress").equals("USB", ignoreCase = true)) {
                            PrinterTransportKind.USB
                        } else {
                            PrinterTransportKind.BLUETOOTH_CLASSIC
                        }
                    )
                    val printerModel = obj.optString("printerModel", "D11")
                    // Null model ids and versions are never written, so the key is absent and
                    // optInt gives -1, which takeIf maps back to null; stored values of 0 or more
                    // are kept.
                    val printerModelId = obj.optInt("printerModelId", -1).takeIf { it >= 0 }
                    val protocolVersion = obj.optInt("protocolVersion", -1).takeIf { it >= 0 }
                    // When taskMode is absent or unknown, it is derived from printTask: "AUTO" in
                    // any case, or a missing printTask, gives AUTO, and any other text gives
                    // MANUAL.
                    val taskMode = enumValueOrDefault(
                        obj.optString("taskMode"),
                        if (obj.optString("printTask", "AUTO").equals("AUTO", ignoreCase = true)) {
                            PrinterTaskMode.AUTO
                        } else {
                            PrinterTaskMode.MANUAL
                        }
                    )
                    // The raw printTask text is kept as well, so a profile can hold both the enum
                    // mode and the original string.
                    val printTask = obj.optString("printTask", "AUTO")
                    val labelTypeMode = enumValueOrDefault(obj.optString("labelTypeMode"), PrinterLabelTypeMode.AUTO)
                    add(
                        PrinterProfile(
                            id = obj.optString("id"),
                            printerName = obj.optString("printerName"),
                            macAddress = obj.optString("macAddress"),
                            transportKind = transportKind,
                            printerModel = printerModel,
                            printerModelId = printerModelId,
                            protocolVersion = protocolVersion,
                            taskMode = taskMode,
                            printTask = printTask,
                            labelTypeMode = labelTypeMode,
                            manualLabelType = obj.optInt("manualLabelType", 1),
                            labelWidthMm = obj.optInt("labelWidthMm", 40),
                            labelHeightMm = obj.optInt("labelHeightMm", 30),
                            dpi = obj.optInt("dpi", 203),
                            density = obj.optInt("density", 2),
                            paperOneCode = obj.optString("paperOneCode").ifBlank { null },
                            paperSourceLabel = obj.optString("paperSourceLabel").ifBlank { null }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Saves the complete printer list, so a profile left out of the list is deleted from storage.
     */
    fun savePrinters(printers: List<PrinterProfile>) {
        val array = JSONArray()
        printers.forEach { printer ->
            array.put(
                JSONObject().apply {
                    put("id", printer.id)
                    put("printerName", printer.printerName)
                    put("macAddress", printer.macAddress)
                    // Enums are stored by name, which enumValueOrDefault matches back without
                    // regard to case.
                    put("transportKind", printer.transportKind.name)
                    put("printerModel", printer.printerModel)
                    put("printerModelId", printer.printerModelId)
                    put("protocolVersion", printer.protocolVersion)
                    put("taskMode", printer.taskMode.name)
                    put("printTask", printer.printTask)
                    put("labelTypeMode", printer.labelTypeMode.name)
                    put("manualLabelType", printer.manualLabelType)
                    put("labelWidthMm", printer.labelWidthMm)
                    put("labelHeightMm", printer.labelHeightMm)
                    put("dpi", printer.dpi)
                    put("density", printer.density)
                    put("paperOneCode", printer.paperOneCode)
                    put("paperSourceLabel", printer.paperSourceLabel)
                }
            )
        }
        prefs.edit().putString(KEY_PRINTERS, array.toString()).apply()
    }

    // Case-insensitive enum lookup by name, falling back to the given default.
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String, default: T): T {
        return enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: default
    }

    /**
     * As with printers, bad entries are skipped, and any thrown error empties the whole list.
     */
    fun loadTemplates(): List<LabelTemplate> {
        val raw = prefs.getString(KEY_TEMPLATES, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (index in 0 until arr.length()) {
                    val obj = arr.optJSONObject(index) ?: continue
                    // A template with no elements array loads with an empty element list.
                    val elementsArray = obj.optJSONArray("elements") ?: JSONArray()
                    val elements = buildList {
                        for (elementIndex in 0 until elementsArray.length()) {
                            val elementObj = elementsArray.optJSONObject(elementIndex) ?: continue
                            add(
                                TemplateElement(
                                    id = elementObj.optString("id"),
                                    type = TemplateElementType.valueOf(elementObj.optString("type", "STATIC_TEXT")),
                                    x = elementObj.optInt("x", 0),
                                    y = elementObj.optInt("y", 0),
                                    width = elementObj.optInt("width", 80),
                                    height = elementObj.optInt("height", 24),
                                    fontSize = elementObj.optInt("fontSize", 14),
                                    bold = elementObj.optBoolean("bold", false),
                                    align = TemplateTextAlign.valueOf(elementObj.optString("align", "LEFT")),
                                    rotation = elementObj.optInt("rotation", 0),
                                    visible = elementObj.optBoolean("visible", true),
                                    binding = elementObj.optString("binding").ifBlank { null },
                                    staticText = elementObj.optString("staticText").ifBlank { null },
                                    staticTextPosition = runCatching {
                                        TemplateStaticTextPosition.valueOf(
                                            elementObj.optString("staticTextPosition", "AFTER")
                                        )
                                    }.getOrDefault(TemplateStaticTextPosition.AFTER),
                                    barcodeType = runCatching {
                                        TemplateBarcodeType.valueOf(
                                            elementObj.optString("barcodeType", "AUTO")
                                        )
                                    }.getOrDefault(TemplateBarcodeType.AUTO)
                                )
                            )
                        }
                    }
                    add(
                        LabelTemplate(
                            id = obj.optString("id"),
                            templateName = obj.optString("templateName", "Template"),
                            labelWidthMm = obj.optInt("labelWidthMm", 40),
                            labelHeightMm = obj.optInt("labelHeightMm", 30),
                            elements = elements,
                            paperOneCode = obj.optString("paperOneCode").ifBlank { null },
                            paperSourceLabel = obj.optString("paperSourceLabel").ifBlank { null },
                            remoteTemplateId = obj.optString("remoteTemplateId").ifBlank { null }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Each template's elements are built into their own array first and then nested under
     * "elements", the shape loadTemplates expects.
     */
    fun saveTemplates(templates: List<LabelTemplate>) {
        val arr = JSONArray()
        templates.forEach { template ->
            val elementsArr = JSONArray()
            template.elements.forEach { element ->
                elementsArr.put(
                    JSONObject().apply {
                        put("id", element.id)
                        put("type", element.type.name)
                        put("x", element.x)
                        put("y", element.y)
                        put("width", element.width)
                        put("height", element.height)
                        put("fontSize", element.fontSize)
                        put("bold", element.bold)
                        put("align", element.align.name)
                        put("rotation", element.rotation)
                        put("visible", element.visible)
                        // A null binding or staticText removes the key, and loadTemplates reads it
                        // back as null through optString and ifBlank.
                        put("binding", element.binding)
                        put("staticText", element.staticText)
                        put("staticTextPosition", element.staticTextPosition.name)
                        put("barcodeType", element.barcodeType.name)
                    }
                )
            }
            arr.put(
                JSONObject().apply {
                    put("id", template.id)
                    put("templateName", template.templateName)
                    put("labelWidthMm", template.labelWidthMm)
                    put("labelHeightMm", template.labelHeightMm)
                    put("elements", elementsArr)
                    put("paperOneCode", template.paperOneCode)
                    put("paperSourceLabel", template.paperSourceLabel)
                    put("remoteTemplateId", template.remoteTemplateId)
                }
            )
        }
        prefs.edit().putString(KEY_TEMPLATES, arr.toString()).apply()
    }

    /**
     * Holds the id of a saved printer profile; the getter gives null when no id is stored.
     */
    var selectedPrinterId: String?
        get() = prefs.getString(KEY_SELECTED_PRINTER_ID, null)
        set(value) {
            prefs.edit().putString(KEY_SELECTED_PRINTER_ID, value).apply()
        }

    /**
     * Holds the id of a saved template, stored separately from the template list itself.
     */
    var selectedTemplateId: String?
        get() = prefs.getString(KEY_SELECTED_TEMPLATE_ID, null)
        set(value) {
            prefs.edit().putString(KEY_SELECTED_TEMPLATE_ID, value).apply()
        }

    /**
     * Only "bg" and "en" are recognised once trimmed and lowercased; for example " BG " gives
     * "bg", while "de" or nothing stored gives defaultLanguageTag.
     */
    fun getAppLanguageTag(defaultLanguageTag: String = "en"): String {
        val raw = prefs.getString(KEY_APP_LANGUAGE_TAG, null)?.trim().orEmpty()
        return when (raw.lowercase()) {
            "bg" -> "bg"
            "en" -> "en"
            else -> defaultLanguageTag
        }
    }

    /**
     * Stores "bg" for any spelling of bg and "en" for everything else, so "fr" is saved as "en".
     */
    fun setAppLanguageTag(languageTag: String) {
        val normalized = languageTag.trim().lowercase()
        prefs.edit().putString(
            KEY_APP_LANGUAGE_TAG,
            when (normalized) {
                "bg" -> "bg"
                else -> "en"
            }
        ).apply()
    }

    /**
     * opt() returns JSONObject.NULL for an explicit JSON null and Kotlin null for an absent key;
     * both, as well as blank text, become null, and other values are trimmed.
     */
    private fun normalizeNullableString(raw: Any?): String? {
        if (raw == null || raw == JSONObject.NULL) return null
        return raw.toString().trim().takeIf { it.isNotBlank() }
    }

    /**
     * optString turns non-string values into text, so a number 5 is kept as "5"; entries whose
     * value is blank are dropped.
     */
    private fun readStringMap(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()

        val out = mutableMapOf<String, String>()
        json.keys().forEach { key ->
            normalizeNullableString(json.optString(key))?.let { value ->
                out[key] = value
            }
        }
        return out
    }

    /**
     * Keys that are not integers, such as "a", are skipped rather than failing the whole session.
     */
    private fun readIntStringMap(json: JSONObject?): Map<Int, String> {
        if (json == null) return emptyMap()

        val out = mutableMapOf<Int, String>()
        json.keys().forEach { key ->
            val intKey = key.toIntOrNull() ?: return@forEach
            normalizeNullableString(json.optString(key))?.let { value ->
                out[intKey] = value
            }
        }
        return out
    }

    /**
     * Numbers are truncated, so 12.7 gives 12; strings are trimmed, so " 42 " gives 42 and "abc"
     * gives null.
     */
    private fun parseIntValue(raw: Any?): Int? {
        if (raw == null || raw == JSONObject.NULL) return null
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull()
            else -> raw.toString().trim().toIntOrNull()
        }
    }

    /**
     * These names are the stored keys and file name; renaming one leaves data already saved under
     * the old name unread.
     */
    companion object {
        private const val PREFS_NAME = "icash_secure_prefs"
        private const val KEY_SESSION = "session"
        private const val KEY_TEMPLATE_SESSION = "template_session"
        private const val KEY_PRINTERS = "printers"
        private const val KEY_TEMPLATES = "templates"
        private const val KEY_SELECTED_PRINTER_ID = "selected_printer_id"
        private const val KEY_SELECTED_TEMPLATE_ID = "selected_template_id"
        private const val KEY_APP_LANGUAGE_TAG = "app_language_tag"
        private const val DEFAULT_TEMPLATE_API_BASE_URL = "https://extra.label-api.example"
    }
}
