package com.cyvador.bubbook.ui.widgets

/**
 * Pairs two flags, wasRunning and publishedPause, both false by default.
 */
data class WidgetClockCursor(
    val wasRunning: Boolean = false,
    val publishedPause: Boolean = false
)
