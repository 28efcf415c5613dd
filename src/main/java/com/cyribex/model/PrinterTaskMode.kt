/*
 * Two-state choice, AUTO or MANUAL, for how a printer's task is selected.
 */
package com.cyribex.model

enum class PrinterTaskMode {
    AUTO,
    MANUAL,
}
