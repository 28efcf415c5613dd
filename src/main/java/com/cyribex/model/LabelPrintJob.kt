/*
 * One print request: a sale item, its label template and copy count.
 */
package com.cyribex.model

data class LabelPrintJob(
    val saleItem: SaleItem,
    val template: LabelTemplate,
    val copies: Int,
)
