/*
 * Holds a template-API token with its type, owner identifiers and verification time.
 */
package com.cyribex.model

data class IcashTemplateSessionData(
    val baseUrl: String,
    val apiKey: String,
    val warehouseCode: String,
    val userId: Int,
    val tokenType: String,
    val token: String,
    val lastVerifiedAt: Long,
)
