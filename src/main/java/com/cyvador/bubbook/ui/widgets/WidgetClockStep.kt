package com.cyvador.bubbook.ui.widgets

/**
 * Enumerates three steps, KeepAlive, PublishOnce and Idle, in this declared order.
 */
enum class WidgetClockStep {
    KeepAlive,
    PublishOnce,
    Idle
}
