/*
 * Carries preset diaper choices; the two colors and texture may be null.
 */
package com.cyvador.bubbook.ui.record

data class DiaperChoicePrefill(
    val type: String,
    val peeColor: String?,
    val poopColor: String?,
    val poopTexture: String?,
    val amount: String
)
