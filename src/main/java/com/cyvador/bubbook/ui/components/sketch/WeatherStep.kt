/*
 * One paint operation for a weather icon: a palette fill, shifted by default, or an ink outline.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.graphics.Color

internal sealed interface WeatherStep {
    class Fill(val d: String, val color: Color, val offset: Boolean = true) : WeatherStep

    class Line(val d: String) : WeatherStep
}
