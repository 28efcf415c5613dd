/*
 * Tells which list operations were loaded from; NONE means none loaded.
 */
package com.cyribex.ui

enum class OperationLoadSource {
    NONE,
    SALES,
    DELIVERIES,
}
