/*
 * Two-state choice, AUTO or MANUAL, for how a printer's label type is set.
 */
package com.cyribex.model

enum class PrinterLabelTypeMode {
    AUTO,
    MANUAL,
}
