/*
 * Enumerates three template builder stages, whose ordinals follow the order LIST, DETAILS, DESIGN.
 */
package com.cyribex.ui

enum class TemplateBuilderStep {
    LIST,
    DETAILS,
    DESIGN
}
