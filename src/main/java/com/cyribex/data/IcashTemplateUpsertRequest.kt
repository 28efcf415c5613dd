/*
 * Immutable request value that carries a template's name, text, untyped schema, whole-number
 * template and page sizes and border flag, plus optional extras that default to null.
 */
package com.cyribex.data

import org.json.JSONArray

data class IcashTemplateUpsertRequest(
    val name: String,
    val template: String,
    val templateSchema: Any?,
    val templateWidthMm: Int,
    val templateHeightMm: Int,
    val pageWidthMm: Int,
    val pageHeightMm: Int,
    val showTemplateBorder: Boolean,
    val elements: JSONArray? = null,
    val paperOneCode: String? = null,
    val paperSourceLabel: String? = null,
    val setDefault: Boolean? = null
)
