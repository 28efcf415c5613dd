/*
 * Holds editable connection settings with a default for every field, so IcashCredentialsDraft()
 * needs no arguments.
 */
package com.cyribex.model

data class IcashCredentialsDraft(
    val baseUrl: String = "",
    val templateApiBaseUrl: String = "https://extra.example",
    val apiKey: String = "",
    val secretKey: String = "",
    val warehouseId: String = "",
    val userId: String = "",
    val details: Boolean = true
)
