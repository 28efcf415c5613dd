/*
 * Plain exception that carries only a message and no other fields.
 */
package com.cyribex.data

class IcashApiException(message: String) : Exception(message)
