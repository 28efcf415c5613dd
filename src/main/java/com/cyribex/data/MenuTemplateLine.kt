/*
 * Immutable menu template line: a command, position, size, text, border and alignment.
 */
package com.cyribex.data

data class MenuTemplateLine(
    val command: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val text: String,
    val border: Int,
    val align: String
)
