/*
 * Names seven setup stages, and their ordinals follow the declaration order, from ICASH at 0 to
 * PRINT at 6.
 */
package com.cyribex.model

enum class SetupStage {
    ICASH,
    PRINTER,
    TEMPLATE,
    LOAD_FROM_SALES,
    LOAD_FROM_DELIVERIES,
    SALE_ITEMS,
    PRINT
}
