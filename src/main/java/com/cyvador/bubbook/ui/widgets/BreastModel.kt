/*
 * Holds clock text, action labels and running flags for each side, plus a subtitle and optional
 * blocked text.
 */
package com.cyvador.bubbook.ui.widgets

data class BreastModel(
    val subtitle: String, val leftClock: String, val rightClock: String, val leftAction: String,
    val rightAction: String, val runningLeft: Boolean, val runningRight: Boolean, val blocked: String?,
)
