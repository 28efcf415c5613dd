/*
 * Describes one positioned element of a template, giving its type, box, text styling, visibility,
 * an optional binding, optional static text and a barcode type, with defaults for all but the type
 * and the box.
 */
package com.cyribex.model

import java.util.UUID

/**
 * Each construction without an explicit id gets a fresh random UUID string, so equality compares
 * that id too, while copy() keeps the existing id.
 */
data class TemplateElement(
    val id: String = UUID.randomUUID().toString(),
    val type: TemplateElementType,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val fontSize: Int = 14,
    val bold: Boolean = false,
    val align: TemplateTextAlign = TemplateTextAlign.LEFT,
    val rotation: Int = 0,
    val visible: Boolean = true,
    val binding: String? = null,
    val staticText: String? = null,
    val staticTextPosition: TemplateStaticTextPosition = TemplateStaticTextPosition.AFTER,
    val barcodeType: TemplateBarcodeType = TemplateBarcodeType.AUTO
)
