/*
 * Chooses between the two fills that drawCrayonBar draws: one solid color, or hatching lines of
 * one color rotated by an angle in degrees.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.graphics.Color

/**
 * What a crayon bar fills its wobbled shape with.
 *
 * - [Flat]: solid color.
 * - [Hatch]: parallel lines in [color] at [angleDegrees], clipped to the wobbled shape.
 */
sealed interface CrayonFill {
    data class Flat(val color: Color) : CrayonFill

    data class Hatch(
        val color: Color,
        val angleDegrees: Float,
    ) : CrayonFill
}
