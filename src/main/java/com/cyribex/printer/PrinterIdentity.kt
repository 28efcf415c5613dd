/*
 * Groups printer identification values, each of which may be null.
 */
package com.cyribex.printer

data class PrinterIdentity(
    val modelId: Int?,
    val model: String?,
    val protocolVersion: Int?,
    val labelType: Int?,
)
