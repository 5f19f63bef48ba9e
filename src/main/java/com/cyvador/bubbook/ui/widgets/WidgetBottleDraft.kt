package com.cyvador.bubbook.ui.widgets

/**
 * Holds a nullable ml value together with a nullable baseSignature string.
 */
data class WidgetBottleDraft(
    val ml: Int?,
    val baseSignature: String?
)
