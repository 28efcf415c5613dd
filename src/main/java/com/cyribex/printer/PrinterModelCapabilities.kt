/*
 * Describes one printer model's fixed parameters and derives a default label size from its
 * printhead.
 */
package com.cyribex.printer

import kotlin.math.roundToInt

data class PrinterModelCapabilities(
    val model: String,
    val modelIds: Set<Int>,
    val dpi: Int,
    val printheadPx: Int,
    val printDirection: NiimbotPrintDirection,
    val paperTypes: Set<Int>,
    val densityMin: Int,
    val densityMax: Int,
    val densityDefault: Int,
    val printerType: String,
    val defaultTask: NiimbotPrintTask?,
) {
    /**
     * Printhead width in mm, rounded and at least 1: 384 px at 203 dpi gives 384/203*25.4 ≈ 48.05,
     * so 48.
     */
    val defaultWidthMm: Int =
        (printheadPx.toDouble() / dpi * 25.4).roundToInt().coerceAtLeast(1)
    val defaultHeightMm: Int = 30
}
