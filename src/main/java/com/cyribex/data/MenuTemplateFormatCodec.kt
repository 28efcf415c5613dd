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
        // With limit = 8, any further '|' stays inside align, so only align may contain a pipe.
        val parts = raw.split('|', limit = 8)
        if (parts.size != 8) return null
        // Decimals are rounded, so "12.6" gives 13. A bad coordinate or size, or a blank command,
        // yields null, but a bad border becomes 0.
        return MenuTemplateLine(
            command = parts[0].trim().ifBlank { return null },
            x = parts[1].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            y = parts[2].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            width = parts[3].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            height = parts[4].trim().toDoubleOrNull()?.roundToInt() ?: return null,
            text = parts[5],
            border = parts[6].trim().toDoubleOrNull()?.roundToInt() ?: 0,
            align = parts[7].trim()
        )
    }
}
