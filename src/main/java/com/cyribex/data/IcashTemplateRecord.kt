/*
 * Value type for one template, with its schema, template and page sizes in millimetres, and a
 * border flag.
 */
package com.cyribex.data

data class IcashTemplateRecord(
    val id: String,
    val name: String,
    val template: String,
    val templateSchema: Any?,
    val templateWidthMm: Int,
    val templateHeightMm: Int,
    val pageWidthMm: Int,
    val pageHeightMm: Int,
    val showTemplateBorder: Boolean,
)
