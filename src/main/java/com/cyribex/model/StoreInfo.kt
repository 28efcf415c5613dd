/*
 * Holds an integer id and a display name for a store as one immutable value.
 */
package com.cyribex.model

data class StoreInfo(
    val id: Int,
    val name: String
)
