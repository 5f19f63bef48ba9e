/*
 * Immutable view data for the sleep widget; blocked is nullable and live defaults to false.
 */
package com.cyvador.bubbook.ui.widgets

data class SleepModel(
    val subtitle: String,
    val headline: String,
    val hint: String,
    val button: String,
    val blocked: String?,
    val live: Boolean = false,
)
