/*
 * Summarises one operation; apart from id and type, each field is nullable, so missing values stay
 * null.
 */
package com.cyribex.model

data class IcashOperationSummary(
    val operationId: Int,
    val operationType: String,
    val operationNum: Int?,
    val operationDate: String?,
    val operationCreateDate: String?,
    val operationCompleteDate: String?,
    val operationContragentId: Int?,
    val operationContragentName: String?,
    val operationStatus: String?,
    val operationPrice: Double?,
    val saleItems: List<IcashOperationSaleItem> = emptyList()
)
