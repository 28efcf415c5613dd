/*
 * Names the two orientations a print can take; unlike the label types, no protocol code is
 * attached here.
 */
package com.cyribex.printer

enum class NiimbotPrintDirection {
    TOP,
    LEFT,
}
