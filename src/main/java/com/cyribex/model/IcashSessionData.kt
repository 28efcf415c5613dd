/*
 * Holds an Icash session's endpoints, credentials, warehouse and user identifiers and last-success
 * timestamp.
 */
package com.cyribex.model

/**
 * Firm and tax-group maps default to empty, and the store selection defaults to null.
 */
data class IcashSessionData(
    val baseUrl: String,
    val templateApiBaseUrl: String,
    val apiKey: String,
    val secretKey: String,
    val warehouseCode: String,
    val warehouseId: Int,
    val userId: Int,
    val sessionId: String,
    val firmFields: Map<String, String> = emptyMap(),
    val taxGroupNames: Map<Int, String> = emptyMap(),
    val selectedStoreId: Int? = null,
    val selectedStoreName: String? = null,
    val lastSuccessfulConnectionAt: Long,
)
