package com.cyvador.bubbook.ui.widgets

/**
 * Carries the sign-in flag plus a nullable binding and baby name.
 */
data class WidgetBindView(
    val signedIn: Boolean,
    val binding: String?,
    val babyName: String?
)
