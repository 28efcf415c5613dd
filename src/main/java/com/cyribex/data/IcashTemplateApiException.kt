/*
 * Exception with a message and an optional status code, which stays null when not given.
 */
package com.cyribex.data

class IcashTemplateApiException(
    message: String,
    val statusCode: Int? = null,
) : Exception(message)
