/*
 * One icon path: SVG data plus fill, stroke and width settings.
 */
package com.cyvador.bubbook.ui.theme

internal data class LucidePath(
    val d: String,
    val fill: Boolean = false,
    val stroke: Boolean = true,
    val strokeWidth: Float = 2f,
)
