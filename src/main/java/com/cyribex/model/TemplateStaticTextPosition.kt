/*
 * Chooses whether an element's staticText goes before or after its content, and TemplateElement
 * defaults it to AFTER.
 */
package com.cyribex.model

enum class TemplateStaticTextPosition {
    BEFORE,
    AFTER
}
