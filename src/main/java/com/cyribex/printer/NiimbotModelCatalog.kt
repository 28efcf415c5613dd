/*
 * Maps printer model names to hardware capabilities and derives print settings from them. A fixed
 * table keyed by canonical model name holds dpi, printhead width in dots, feed direction, paper
 * types, a density range and an optional print task. Name lookups go through normalizeModel, then
 * an exact key match, then a substring search over keys ordered longest first. Id lookups scan the
 * whole table, because one id can belong to several entries. Density clamping, width limits and
 * task choice all read this table and fall back to fixed values when a model is not found.
 */
package com.cyribex.printer

import java.util.Locale

object NiimbotModelCatalog {
    /**
     * A repeated model name would replace the earlier entry, since add uses put. Model ids can
     * repeat across entries: 0x0100 is listed under A8, B3S and JCB3S, 0x0200 under D11 and
     * HI_NB_D11, and 0x0901 under D110 and HI_D110.
     */
    private val modelCapabilities: Map<String, PrinterModelCapabilities> = buildMap {
        fun ids(vararg values: Int): Set<Int> = values.toSet()
        fun paper(vararg values: Int): Set<Int> = values.toSet()
        // Only the exact string "left" gives LEFT. Every other value, including a misspelling,
        // gives TOP. Arguments are positional, so the three density values must stay in min, max,
        // default order. A null task means the entry has no model-specific default task.
        fun add(
            model: String,
            ids: Set<Int>,
            dpi: Int,
            printheadPx: Int,
            direction: String,
            paperTypes: Set<Int>,
            densityMin: Int,
            densityMax: Int,
            densityDefault: Int,
            printerType: String = "thermal",
            task: NiimbotPrintTask? = null,
        ) {
            put(
                model,
                PrinterModelCapabilities(
                    model,
                    ids,
                    dpi,
                    printheadPx,
                    if (direction == "left") NiimbotPrintDirection.LEFT else NiimbotPrintDirection.TOP,
                    paperTypes,
                    densityMin,
                    densityMax,
                    densityDefault,
                    printerType,
                    task,
                ),
            )
        }

        // Worked reading of a row: A1_PRO has 300 dpi, a 296-dot head, left feed, paper types 4
        // and 3, density 1 to 5 with default 3, and type "thermal transfer".
        add("A1_PRO", ids(0x1D00), 300, 296, "left", paper(4, 3), 1, 5, 3, "thermal transfer")
        add("A20", ids(0x0B01), 203, 400, "top", paper(1, 2, 5), 1, 5, 3)
        add("A203", ids(0x0B02), 203, 400, "top", paper(1, 2, 5), 1, 5, 3)
        add("A63", ids(0x0806), 300, 851, "top", paper(1, 5, 2), 1, 15, 10, "thermal transfer")
        add("A8", ids(0x0100), 203, 576, "top", paper(2, 1, 3), 1, 5, 3)
        add("A8_P", ids(0x0111), 203, 576, "top", paper(1, 2, 5), 1, 5, 3)
        add("B1", ids(0x1000), 203, 384, "top", paper(1, 2, 5), 1, 5, 3, task = NiimbotPrintTask.B1)
        add("B1_PRO", ids(0x1001), 300, 567, "top", paper(1, 2, 5), 1, 5, 3, task = NiimbotPrintTask.D110M_V4)
        add("B1_SE", ids(0x1002), 203, 384, "top", paper(1, 2, 5), 1, 5, 3)
        add("B11", ids(0xC901), 203, 384, "top", paper(1, 2, 3, 4, 5), 6, 15, 10)
        add("B16", ids(0x0700), 203, 96, "left", paper(1, 5), 1, 3, 2)
        add("B18", ids(0x0E00), 203, 96, "left", paper(1, 5, 10, 11, 3), 1, 3, 2, "thermal transfer")
        add("B18S", ids(0x0E01), 203, 96, "left", paper(1, 5, 10, 11, 3), 1, 3, 2, "thermal transfer")
        add("B2", ids(0x1B01), 203, 384, "top", paper(1, 2, 5), 1, 5, 3)
        add("B2_PRO", ids(0x1B00), 300, 567, "top", paper(1, 2, 5), 1, 5, 3)
        add("B203", ids(0x0B00), 203, 400, "top", paper(1, 2, 5), 1, 5, 3)
        add("B21", ids(0x0300), 203, 384, "top", paper(1, 2, 3, 5), 1, 5, 3, task = NiimbotPrintTask.B21_V1)
        add("B21_PRO", ids(0x0311), 300, 591, "top", paper(1, 2, 3, 5), 1, 5, 3, task = NiimbotPrintTask.D110M_V4)
        add("B21_C2B", ids(0x0303, 0x0307), 203, 384, "top", paper(1, 3, 5, 2), 1, 5, 3, task = NiimbotPrintTask.B1)
        add("B21_L2B", ids(0x0301), 203, 384, "top", paper(1, 2, 5), 1, 5, 3, task = NiimbotPrintTask.B21_V1)
        add("B21S", ids(0x0309), 203, 384, "top", paper(1, 2, 3, 5), 1, 5, 3, task = NiimbotPrintTask.D110)
        add("B21S_C2B", ids(0x0308), 203, 384, "top", paper(1, 2, 5), 1, 5, 3, task = NiimbotPrintTask.D110)
        add("B3", ids(0xCF01), 203, 600, "top", paper(1, 2, 3, 5), 1, 5, 3)
        add("B31", ids(0x1600), 203, 600, "top", paper(1, 2, 5), 1, 5, 3)
        add("B32", ids(0x0801), 300, 851, "top", paper(1, 5), 1, 15, 10, "thermal transfer")
        add("B32R", ids(0x0802), 300, 851, "top", paper(1), 1, 15, 10, "thermal transfer")
        add("B3S", ids(0x0100, 0x0104, 0x0106), 203, 576, "top", paper(1, 2, 3, 5), 1, 5, 3)
        add("B3S_P", ids(0x0110), 203, 576, "top", paper(1, 2, 3, 5), 1, 5, 3)
        add("B4", ids(0x1A00), 203, 832, "top", paper(1, 2, 5), 1, 5, 3)
        add("B4_PRO", ids(0x1A01), 300, 1229, "top", paper(1, 2, 5), 1, 5, 3)
        add("B50", ids(0xCA01), 203, 400, "top", paper(1, 2, 3, 4), 6, 15, 10, "thermal transfer")
        add("B50W", ids(0xCA02), 203, 384, "top", paper(1, 2, 3, 4), 6, 15, 10, "thermal transfer")
        add("BETTY", ids(0x0A01), 203, 192, "left", paper(1, 5), 1, 3, 2)
        add("C1", ids(0x1400), 300, 178, "left", paper(3), 1, 5, 3, "wire marking")
        add("D101", ids(0x0A00), 203, 192, "left", paper(1, 5), 1, 3, 2, task = NiimbotPrintTask.B1)
        add("D11", ids(0x0200), 203, 96, "left", paper(1, 5), 1, 3, 2, task = NiimbotPrintTask.D11_V1)
        add("D11_H", ids(0x0210), 300, 142, "left", paper(1, 5), 1, 5, 3, task = NiimbotPrintTask.D110M_V4)
        add("D11_PRO", ids(0x0213), 300, 142, "left", paper(5, 1), 1, 5, 3)
        add("D110", ids(0x0900, 0x0901), 203, 96, "left", paper(1, 5), 1, 3, 2, task = NiimbotPrintTask.D110)
        add("D110_M", ids(0x0910), 203, 96, "left", paper(1, 5), 1, 5, 3, task = NiimbotPrintTask.B1)
        add("D11S", ids(0x0202), 203, 96, "left", paper(1, 5), 1, 3, 2, task = NiimbotPrintTask.D11_V1)
        // D41, D61 and DXX have empty id sets. They can be reached only by name, and never through
        // capabilitiesForModelId or modelsForModelId.
        add("D41", emptySet(), 203, 96, "left", paper(1, 5), 1, 3, 2)
        add("D61", emptySet(), 203, 96, "left", paper(1, 5), 1, 3, 2)
        add("DXX", emptySet(), 203, 96, "left", paper(1, 5), 1, 3, 2)
        add("EP1C", ids(0x1401), 300, 178, "left", paper(3), 1, 5, 3, "wire marking")
        add("EP2M_H", ids(0x1202), 300, 567, "top", paper(1, 5, 2, 10), 1, 5, 3, "thermal transfer")
        add("EP3M", ids(0x1902), 300, 851, "top", paper(1, 5, 2, 10), 1, 5, 3, "thermal transfer")
        // The range 3..3 means clampDensity returns 3 for this model whatever is requested.
        add("ET10", ids(0x1500), 203, 1600, "top", paper(3), 3, 3, 3, "electronic price tag")
        add("FUST", ids(0x0201), 203, 96, "left", paper(1, 5), 1, 5, 3)
        add("H1", ids(0x0F00), 203, 96, "left", paper(1, 5), 1, 3, 2)
        add("H1S", ids(0x1100), 203, 96, "left", paper(1, 3, 5), 1, 3, 2, task = NiimbotPrintTask.H1S)
        // This entry shares id 0x0901 with D110, and the next shares 0x0200 with D11. A lookup by
        // either id therefore finds two models.
        add("HI_D110", ids(0x0901), 203, 120, "left", paper(1, 5), 3, 3, 3)
        add("HI_NB_D11", ids(0x0200), 203, 120, "left", paper(1, 5), 1, 3, 2)
        add("JCB3S", ids(0x0100), 203, 576, "top", paper(1, 2, 3, 5), 1, 5, 2)
        add("JC_M90", ids(0xC905), 203, 384, "top", paper(1, 2, 3, 4), 6, 15, 10)
        add("K2", ids(0x1800), 203, 448, "top", paper(1, 2, 5), 1, 5, 3)
        add("K3", ids(0x1300), 203, 640, "top", paper(1, 2, 5), 1, 5, 3)
        add("K3_ITD", ids(0x1304), 203, 640, "top", paper(1, 2, 5), 1, 5, 3)
        add("K3_W", ids(0x1301), 203, 640, "top", paper(1, 2, 5), 1, 5, 3)
        add("K4", ids(0x1C00), 203, 832, "top", paper(1, 2, 5), 1, 15, 7)
        add("M2_H", ids(0x1200), 300, 567, "top", paper(1, 5, 2, 10), 1, 5, 3, "thermal transfer", NiimbotPrintTask.B1)
        add("M3", ids(0x1900), 300, 851, "top", paper(1, 5, 2, 10), 1, 5, 3, "thermal transfer")
        add("MP3K", ids(0x1302), 203, 640, "top", paper(1, 2, 5), 1, 5, 3)
        add("MP3K_W", ids(0x1303), 203, 640, "top", paper(1, 2, 5), 1, 5, 3)
        add("N1", ids(0x0E02), 203, 96, "left", paper(1, 11, 5, 10, 3), 1, 3, 2, "thermal transfer", NiimbotPrintTask.B1)
        add("P1", ids(0x0400), 300, 697, "left", paper(6), 1, 5, 3, "thermal transfer")
        add("P18", ids(0x0402), 300, 662, "left", paper(6), 1, 5, 3, "thermal transfer")
        add("P1S", ids(0x0401), 300, 662, "left", paper(6), 1, 5, 3, "thermal transfer")
        add("S1", ids(0xC902), 203, 384, "top", paper(1, 2, 3, 4), 6, 15, 10)
        add("S3", ids(0xC904), 203, 384, "top", paper(1, 2, 3, 4), 6, 15, 10)
        add("S6", ids(0x0105, 0x0103, 0x0102, 0x0101), 203, 576, "top", paper(1, 2, 5), 1, 5, 3)
        add("S6_P", ids(0x0112), 203, 600, "top", paper(1, 5), 1, 5, 3)
        add("T2S", ids(0xD002), 203, 832, "top", paper(1, 2), 1, 20, 15, "thermal transfer")
        add("T6", ids(0xCA03), 203, 384, "top", paper(1, 2, 3, 4), 6, 15, 10, "thermal transfer")
        add("T7", ids(0xCA05), 203, 384, "top", paper(1, 2, 3, 4), 6, 15, 10, "thermal transfer")
        add("T8", ids(0xCA06), 300, 567, "top", paper(1, 2, 3, 4), 6, 15, 10, "thermal transfer")
        add("T8S", ids(0x0805), 300, 851, "top", paper(1), 1, 15, 10, "thermal transfer")
        add("TP2M_H", ids(0x1201), 300, 591, "top", paper(1, 2, 5), 1, 5, 3, "thermal transfer")
        add("Z401", ids(0x0803), 300, 851, "top", paper(1, 5), 1, 15, 10, "thermal transfer")
    }

    /**
     * Applied only when the whole normalized string matches a key. It turns the underscore-free
     * spellings produced from names such as "d110m" into table keys such as "D110_M".
     */
    private val aliases = mapOf(
        "D110M" to "D110_M",
        "D11H" to "D11_H",
        "D11PRO" to "D11_PRO",
        "B21PRO" to "B21_PRO",
        "B21L2B" to "B21_L2B",
        "B21C2B" to "B21_C2B",
        "B21SC2B" to "B21S_C2B",
        "B2PRO" to "B2_PRO",
        "B1PRO" to "B1_PRO",
        "B1SE" to "B1_SE",
        "B3SP" to "B3S_P",
        "K3W" to "K3_W",
        "K3ITD" to "K3_ITD",
        "MP3KW" to "MP3K_W",
        "S6P" to "S6_P",
    )

    // Longest keys first so the most specific model name wins when matching device names.
    private val modelKeysByLength = modelCapabilities.keys.sortedByDescending { it.length }

    /**
     * Trace: " d11-pro! " becomes "D11-PRO!", then "D11_PRO!", and then "D11_PRO" once disallowed
     * characters are removed. Runs of underscores collapse and edge underscores are stripped.
     * Locale.US keeps uppercasing independent of the device locale.
     */
    fun normalizeModel(rawModel: String): String {
        val normalized = rawModel.trim().uppercase(Locale.US)
            .replace('-', '_')
            .replace(' ', '_')
            .replace(Regex("[^A-Z0-9_]"), "")
            .replace(Regex("_+"), "_")
            .trim('_')
        return aliases[normalized] ?: normalized
    }

    /**
     * Both the underscored and the compact forms are tested, so "B21C2B" and "B21 C2B" both match
     * B21_C2B. Longest-first order makes "B21S-C2B 001" hit B21S_C2B before B21S, and "D110_M"
     * before D110 or D11. Returns null for blank input or when no key occurs in the name.
     */
    fun detectModelFromDeviceName(deviceName: String): String? {
        if (deviceName.isBlank()) return null
        val normalized = normalizeModel(deviceName)
        val compact = normalized.replace("_", "")
        return modelKeysByLength.firstOrNull { model ->
            normalized.contains(model) || compact.contains(model.replace("_", ""))
        }
    }

    /**
     * An exact key is tried first. Otherwise detection runs on the normalized text, so "B1 Pro
     * 1234" becomes "B1_PRO_1234", which is not a key, and detection then finds B1_PRO.
     */
    fun capabilitiesForModel(model: String): PrinterModelCapabilities? {
        val normalized = normalizeModel(model)
        return modelCapabilities[normalized] ?: detectModelFromDeviceName(normalized)?.let { modelCapabilities[it] }
    }

    /**
     * singleOrNull returns null both when no entry has the id and when several do. For example,
     * 0x0100 returns null here, while modelsForModelId returns A8, B3S and JCB3S in table order.
     */
    fun capabilitiesForModelId(modelId: Int): PrinterModelCapabilities? =
        modelCapabilities.values.singleOrNull { modelId in it.modelIds }

    fun modelsForModelId(modelId: Int): List<String> =
        modelCapabilities.values.filter { modelId in it.modelIds }.map { it.model }

    /**
     * The same list used for matching, so names come longest first rather than in table order.
     */
    fun allKnownModels(): List<String> = modelKeysByLength

    /**
     * Known models clamp to their own range: B1 with a request of 10 gives 5, and B11 with a
     * request of 2 gives 6. Unknown models clamp to 1..15. The entry's default density is not
     * consulted.
     */
    fun clampDensity(model: String, requestedDensity: Int): Int {
        val caps = capabilitiesForModel(model) ?: return requestedDensity.coerceIn(1, 15)
        return requestedDensity.coerceIn(caps.densityMin, caps.densityMax)
    }

    /**
     * An unknown model at 300 dpi or more gets 576. Any lower fallback, including the default 203,
     * gets 384.
     */
    fun maxPrintableWidthPx(model: String, dpiFallback: Int = 203): Int {
        return capabilitiesForModel(model)?.printheadPx ?: if (dpiFallback >= 300) 576 else 384
    }

    /**
     * An explicit task is returned unchanged, and only AUTO is resolved. The canonical name from
     * the capabilities lookup lets device-style names reach the checks below. A null
     * protocolVersion matches neither override, and models with no table task resolve back to
     * AUTO.
     */
    fun resolvePrintTask(model: String, requestedTask: NiimbotPrintTask, protocolVersion: Int? = null): NiimbotPrintTask {
        if (requestedTask != NiimbotPrintTask.AUTO) return requestedTask
        val normalized = capabilitiesForModel(model)?.model ?: normalizeModel(model)
        // With protocol 4, D110_M uses D110M_V4 instead of its table task B1.
        if (normalized == "D110_M" && protocolVersion == 4) return NiimbotPrintTask.D110M_V4
        // With protocol 1 or 2, D11 uses D110 instead of its table task D11_V1.
        if (normalized == "D11" && protocolVersion in setOf(1, 2)) return NiimbotPrintTask.D110
        return modelCapabilities[normalized]?.defaultTask ?: NiimbotPrintTask.AUTO
    }
}
