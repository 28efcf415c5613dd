/*
 * Pairs an item index with a copy count as a plain value.
 */
package com.cyribex.printer

data class PrintTransactionPosition(
    val itemIndex: Int,
    val copies: Int,
)
