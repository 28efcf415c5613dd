/*
 * Enumerates the two printer setup stages, declared LIST then EDITOR, which fixes their ordinals.
 */
package com.cyribex.ui

enum class PrinterSetupStep {
    LIST,
    EDITOR
}
