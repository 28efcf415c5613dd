/*
 * Reports a missing-paper condition as an IOException, with an optional reason code shown in hex,
 * e.g. 5 gives "(reason=0x05)".
 */
package com.cyribex.printer

import java.io.IOException

class PrinterNoPaperException(
    reasonCode: Int? = null,
) : IOException(
    buildString {
        append("NIIMBOT printer has no paper")
        reasonCode?.let {
            append(" (reason=0x")
            append(it.toString(16).padStart(2, '0'))
            append(")")
        }
    },
)
