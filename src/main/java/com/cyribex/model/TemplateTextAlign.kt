/*
 * Gives the three horizontal text alignments, and TemplateElement defaults to LEFT.
 */
package com.cyribex.model

enum class TemplateTextAlign {
    LEFT,
    CENTER,
    RIGHT
}
