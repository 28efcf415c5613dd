/*
 * Bundles a detected paper size with a code string and source label as one immutable value with
 * generated equality.
 */
package com.cyribex.ui

import com.cyribex.model.PaperSizeInfo

internal data class PaperDetectionResult(
    val paper: PaperSizeInfo,
    val oneCode: String,
    val sourceLabel: String
)
