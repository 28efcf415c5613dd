/*
 * Holds one language choice as a tag string plus an integer label value, compared by both fields.
 */
package com.cyribex.ui

internal data class AppLanguageOption(val tag: String, val labelRes: Int)
