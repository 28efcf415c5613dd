/*
 * Immutable pair of strings: a token type and the token itself.
 */
package com.cyribex.data

data class IcashTemplateVerifyResult(
    val tokenType: String,
    val token: String
)
