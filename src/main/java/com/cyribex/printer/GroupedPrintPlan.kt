/*
 * Pairs an ordered list of print positions with a label count that is stored alongside it, not
 * derived from the list.
 */
package com.cyribex.printer

data class GroupedPrintPlan(
    val pages: List<PrintTransactionPosition>,
    val totalLabels: Int,
)
