/*
 * Supplies the pieces of a growth chart card: it maps month and value pairs to pixel positions
 * inside a plot box, picks axis label precision by metric, and shows a centered placeholder line
 * when there is nothing to plot. The vertical mapping subtracts from the bottom edge because
 * screen y grows downward.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Maps a month on [xMin, xMax] to a horizontal pixel offset from the left edge.
private fun growthIntroXPx(
    left: Float,
    xMin: Double,
    xMax: Double,
    width: Float,
    month: Double,
): Float = left + ((month - xMin) / (xMax - xMin)).toFloat() * width

// Maps a value on [yMin, yMax] to a vertical pixel offset upward from the bottom edge.
private fun growthIntroYPx(
    bottom: Float,
    yMin: Double,
    yMax: Double,
    height: Float,
    value: Double,
): Float = bottom - ((value - yMin) / (yMax - yMin)).toFloat() * height

/**
 * Weight labels keep one decimal place; every other metric gets whole numbers.
 */
private fun formatAxis(v: Double, metric: GrowthMetric): String =
    if (metric == GrowthMetric.Weight) formatDecimal(v, 1) else formatDecimal(v, 0)

@Composable
internal fun EmptyChartText(text: String) {
    // The color comes from the palette of the current composition, so the placeholder follows the
    // active theme.
    Text(
        text = text,
        color = LocalAppPalette.current.ink3,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
    )
}
