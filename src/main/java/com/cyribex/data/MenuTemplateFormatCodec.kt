/*
 * Converts a menu template line to and from one pipe-separated string of eight fields, and
 * decoding reads numeric fields as decimals rounded to integers.
 */
package com.cyribex.data

import kotlin.math.roundToInt

object MenuTemplateFormatCodec {
    fun encode(line: MenuTemplateLine): String {
        return listOf(
            line.command,
            line.x.toString(),
            line.y.toString(),
            line.width.toString(),
            line.height.toString(),
            line.text,
            line.border.toString(),
            line.align
        ).joinToString("|")
    }

    fun decode(raw: String): MenuTemplateLine? {
        // Any further '|' belongs to the text, the one free-form field: border and align are read
        // from the end.
        val parts = raw.split('|')
        // A string with fewer than eight parts, a blank command or an unparsable position or size
        // gives null, and an unparsable border falls back to 0.
        if (parts.size < 8) return null
        return MenuTemplateLine(
            command = parts[0].trim().ifBlank { return null },
            x = parts[1].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            y = parts[2].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            width = parts[3].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            height = parts[4].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            text = parts.subList(5, parts.size - 2).joinToString("|"),
            border = parts[parts.size - 2].trim().toDoubleOrNull()?.roundToInt() ?: 0,
            align = parts.last().trim()
        )
    }
}
