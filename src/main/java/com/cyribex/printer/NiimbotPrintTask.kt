/*
 * Lists print task variants that are stored by name as text and read back later.
 */
package com.cyribex.printer

enum class NiimbotPrintTask {
    AUTO,
    D11_V1,
    B21_V1,
    D110,
    B1,
    D110M_V4,
    H1S,
    ;

    companion object {
        /**
         * Names match case-insensitively, so "d110" gives D110, and null or unknown text falls
         * back to AUTO.
         */
        fun fromPersisted(value: String?): NiimbotPrintTask =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: AUTO
    }
}
