/*
 * Lists ten kinds of template element, and TemplateElement.type takes one of them.
 */
package com.cyribex.model

enum class TemplateElementType {
    DYNAMIC_TEXT,
    STATIC_TEXT,
    PRICE,
    SKU,
    BARCODE,
    QR_CODE,
    PRODUCT_NAME,
    DESCRIPTION,
    STORE,
    CUSTOM
}
