/*
 * Derives three access flags once at construction, each later flag needing every condition of the
 * one before.
 */
package com.cyribex.model

data class WorkflowState(
    val isIcashConnected: Boolean,
    val hasPrinter: Boolean,
    val hasTemplate: Boolean
) {
    val canOpenPrinterSetup: Boolean = isIcashConnected
    val canOpenTemplateEditor: Boolean = isIcashConnected && hasPrinter
    val canOpenSaleItems: Boolean = isIcashConnected && hasPrinter && hasTemplate
}
