/*
 * A label layout: millimetre size, elements, and optional paper and remote identifiers.
 */
package com.cyribex.model

import java.util.UUID

/**
 * Omitting id generates a fresh random UUID string.
 */
data class LabelTemplate(
    val id: String = UUID.randomUUID().toString(),
    val templateName: String,
    val labelWidthMm: Int,
    val labelHeightMm: Int,
    val elements: List<TemplateElement>,
    val paperOneCode: String? = null,
    val paperSourceLabel: String? = null,
    val remoteTemplateId: String? = null,
)
