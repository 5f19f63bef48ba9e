/*
 * Builds a wavy outline for a Compose shape. A rounded rectangle is measured with PathMeasure and
 * sampled at evenly spaced distances. Each sample is pushed along its normal by wobbleOffset
 * scaled to the amplitude, and the samples are joined into a smooth closed path. Zero-sized bounds
 * give an empty path, and an outline of zero length falls back to the plain rounded rectangle. The
 * same inputs give the same outline, since the push depends only on the fraction along the
 * outline, the seed and the wave count.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/** A rounded rectangle whose edge is displaced along its normal in a wave determined by [seed]. */
data class WobbleShape(
    val cornerRadius: Dp,
    val seed: Int,
    val amplitude: Dp = 0.6.dp,
    val wavelength: Dp = 32.dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        if (size.width <= 0f || size.height <= 0f) return Outline.Generic(Path())
        val cornerPx = with(density) { cornerRadius.toPx() }
        val ampPx = with(density) { amplitude.toPx() }
        val wavelengthPx = with(density) { wavelength.toPx() }
        // Distance between samples along the outline
        val stepPx = with(density) { 6.dp.toPx() }

        val rounded = Path().apply {
            addRoundRect(RoundRect(Rect(0f, 0f, size.width, size.height), CornerRadius(cornerPx)))
        }
        val pathMeasure = PathMeasure().apply { setPath(rounded, false) }
        val totalLength = pathMeasure.length
        if (totalLength <= 0f) return Outline.Generic(rounded)

        // At least 24 samples and at least 3 waves around the outline
        val sampleCount = max(24, (totalLength / stepPx).roundToInt())
        // For a 100×100 square with square corners at density 1, the outline is 400px long, so
        // there are 67 samples (400/6 rounded) and 13 waves (400/32 = 12.5, which rounds up).
        val waveCount = max(3, (totalLength / wavelengthPx).roundToInt())
        val sampled = ArrayList<Offset>(sampleCount)
        for (i in 0 until sampleCount) {
            val distance = totalLength * i / sampleCount
            val center = pathMeasure.getPosition(distance)
            val tangent = pathMeasure.getTangent(distance)
            val t = distance / totalLength
            val magnitude = hypot(tangent.x, tangent.y)
            // Dividing by the tangent length turns the rotated tangent (-y, x) into a unit normal,
            // so the point moves exactly wobbleOffset × ampPx pixels. A zero tangent leaves the
            // point in place.
            val offsetValue = if (magnitude == 0f) 0f else wobbleOffset(t, seed, waveCount) * ampPx / magnitude
            val normalX = -tangent.y * offsetValue
            val normalY = tangent.x * offsetValue
            sampled.add(Offset(center.x + normalX, center.y + normalY))
        }

        val wobbled = Path().apply {
            fun mid(a: Offset, b: Offset) = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
            val first = sampled.first()
            val last = sampled.last()
            // Each sample is a curve control point, and the curves end at the midpoints between
            // neighbouring samples. Starting at the last–first midpoint lets the wrap-around curve
            // end where the path began.
            moveTo(mid(last, first).x, mid(last, first).y)
            sampled.forEachIndexed { index, point ->
                val next = sampled[(index + 1) % sampled.size]
                quadraticBezierTo(point.x, point.y, mid(point, next).x, mid(point, next).y)
            }
            close()
        }
        return Outline.Generic(wobbled)
    }
}
