/*
 * Immutable value pairing a paper's width and height with its code and source label.
 */
package com.cyribex.model

data class PaperSizeInfo(
    val widthMm: Int,
    val heightMm: Int,
    val oneCode: String,
    val sourceLabel: String,
)
