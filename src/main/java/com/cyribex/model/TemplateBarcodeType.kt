/*
 * Lists ten barcode type choices for a template, from AUTO through CUSTOM.
 */
package com.cyribex.model

enum class TemplateBarcodeType {
    AUTO,
    EAN_13,
    EAN_8,
    UPC_A,
    UPC_E,
    CODE_128,
    CODE_39,
    ITF,
    CODABAR,
    CUSTOM
}
