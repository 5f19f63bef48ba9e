/*
 * Draws hand-drawn-looking bars: a closed path whose edges are nudged by seeded sine waves, filled
 * flat or with clipped hatching, then outlined. The modifier and drawCrayonBar both get their
 * shape from crayonBarPath. That function hands rounded rects to WobbleShape and plain rects to
 * displacedRectPath, which samples the perimeter and moves each sample with displacedWarp. The
 * warp phases come from a Random seeded by seed, so nothing is kept between draws and one seed
 * always gives one outline. Fill and stroke use the same path, so they line up exactly.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Random
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Default gap between hatch lines, measured across the lines after rotation.
 */
private val HatchPeriod = 5.dp
/**
 * Default width of each hatch line.
 */
private val HatchStroke = 1.9.dp

/**
 * Draws a crayon-style bar behind the content: the wobbled shape filled with [fill], then a
 * single wobbled stroke in [ink]. Deterministic: the same [seed], [radius] and size always
 * produce the same shape.
 */
@Composable
fun Modifier.crayonBar(
    fill: CrayonFill,
    ink: Color,
    seed: Int,
    strokeWidth: Dp = 1.3.dp,
    radius: Dp = 0.dp,
    amplitude: Dp = 0.9.dp,
    wavelength: Dp = 28.dp,
): Modifier = drawBehind {
    // Runs on every draw pass with the current size, and rebuilds the path each time.
    drawCrayonBar(
        size = size,
        fill = fill,
        ink = ink,
        seed = seed,
        strokeWidth = strokeWidth,
        radius = radius,
        amplitude = amplitude,
        wavelength = wavelength,
    )
}

/**
 * The edge wobble of a (rounded) rect: a [WobbleShape] outline when [radius] > 0, else a
 * corner-displacement wobble of the plain rect. Fill and stroke both use this exact path.
 * An empty path is returned for an empty [size].
 *
 * [step] is the spacing of the displaced points along each edge of the plain rect.
 */
fun crayonBarPath(
    size: Size,
    seed: Int,
    radius: Dp,
    amplitude: Dp,
    wavelength: Dp,
    step: Dp = 6.dp,
    density: Density,
    layoutDirection: LayoutDirection,
): Path {
    // A zero or negative dimension gives an empty path instead of a one-point outline.
    if (size.width <= 0f || size.height <= 0f) return Path()
    return if (radius > 0.dp) {
        // The cast below requires WobbleShape to return Outline.Generic; any other outline kind
        // throws ClassCastException.
        val outline = WobbleShape(radius, seed, amplitude, wavelength)
            .createOutline(size, layoutDirection, density)
        (outline as Outline.Generic).path
    } else {
        // Dp values become pixels here because the plain-rect wobble works in pixels.
        with(density) {
            displacedRectPath(size, seed, amplitude.toPx(), wavelength.toPx(), step.toPx())
        }
    }
}

/**
 * Draws the crayon bar into this scope: [fill] inside the wobbled path (either flat, or
 * parallel lines at [CrayonFill.Hatch.angleDegrees], [hatchPeriod] apart and [hatchStroke]
 * wide, clipped to the path), then the outline in [ink] when [ink] is not transparent and
 * [strokeWidth] > 0.
 *
 * [amplitude]/[wavelength] shape the sine displacement of the edges; [step] is the spacing of
 * the displaced points for a plain rect.
 */
fun DrawScope.drawCrayonBar(
    size: Size,
    fill: CrayonFill,
    ink: Color,
    seed: Int,
    strokeWidth: Dp = 1.3.dp,
    radius: Dp = 0.dp,
    amplitude: Dp = 0.9.dp,
    wavelength: Dp = 28.dp,
    step: Dp = 6.dp,
    hatchPeriod: Dp = HatchPeriod,
    hatchStroke: Dp = HatchStroke,
) {
    // Returns before any path or hatch work when there is nothing to cover.
    if (size.width <= 0f || size.height <= 0f) return
    val path = crayonBarPath(size, seed, radius, amplitude, wavelength, step,
        density = this, layoutDirection = layoutDirection)

    // 1. the fill inside the wobbled shape
    when (fill) {
        is CrayonFill.Flat -> drawPath(path, fill.color)
        is CrayonFill.Hatch -> {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val reach = hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
            val periodPx = hatchPeriod.toPx()
            val strokePx = hatchStroke.toPx()
            // lines rotated about the centre and clipped to the wobbled shape; they reach
            // the diagonal in every direction so they cover the shape at any angle
            clipPath(path) {
                rotate(fill.angleDegrees, Offset(cx, cy)) {
                    // For example, at 120×50 px the reach is 130, and a 10 px period draws 27
                    // lines from cx−130 to cx+130. The period must be positive for this loop to
                    // end.
                    var x = cx - reach
                    while (x <= cx + reach) {
                        drawLine(fill.color, Offset(x, cy - reach), Offset(x, cy + reach), strokePx)
                        x += periodPx
                    }
                }
            }
        }
    }

    // 2. the single wobbled stroke
    if (ink != Color.Transparent && strokeWidth > 0.dp) {
        // Miter joins keep the turns between displaced points sharp instead of rounded.
        drawPath(path, ink, style = Stroke(strokeWidth.toPx(), join = StrokeJoin.Miter))
    }
}

/**
 * Edge-displacement wobble for a plain rect (no corner radius): points every [stepPx] along each
 * edge, each moved by the seeded sine warp [displacedWarp]. Deterministic for a given seed.
 */
private fun displacedRectPath(
    size: Size, seed: Int, ampPx: Float, wavePx: Float, stepPx: Float,
): androidx.compose.ui.graphics.Path {
    // A fixed seed gives the same four phases, so the shape is repeatable.
    val rnd = Random(seed.toLong())
    val fs = FloatArray(4) { rnd.nextFloat() * 2f * PI.toFloat() }
    val freq = 2f * PI.toFloat() / wavePx
    val w = size.width; val h = size.height
    // At least one segment per edge, even when the edge is shorter than a step. For example, w=100
    // and step=6 rounds 16.7 to 17.
    val nx = max(1, (w / stepPx).roundToInt())
    val ny = max(1, (h / stepPx).roundToInt())
    val pts = ArrayList<Offset>(2 * (nx + ny))
    // Each edge stops one step short of its end corner, so the next edge starts at that corner and
    // no point is repeated. close() joins the last left point back to (0,0).
    for (i in 0 until nx) pts.add(displacedWarp(ampPx, freq, fs, i * w / nx, 0f))   // top, L->R
    for (i in 0 until ny) pts.add(displacedWarp(ampPx, freq, fs, w, i * h / ny))    // right, T->B
    for (i in 0 until nx) pts.add(displacedWarp(ampPx, freq, fs, w - i * w / nx, h)) // bottom, R->L
    for (i in 0 until ny) pts.add(displacedWarp(ampPx, freq, fs, 0f, h - i * h / ny)) // left, B->T
    return androidx.compose.ui.graphics.Path().apply {
        moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
        close()
    }
}

/**
 * The seeded two-sine displacement of a point, used by [displacedRectPath].
 */
private fun displacedWarp(ampPx: Float, freq: Float, fs: FloatArray, x: Float, y: Float): Offset {
    // The weights 0.8 and 0.2 sum to 1, so each offset stays within ±ampPx. The warp depends only
    // on position, so nearby points shift together and the edge wobbles smoothly over about one
    // wavelength.
    val dx = ampPx * (0.8f * sin(x * freq * 0.8f + y * freq * 0.6f + fs[0])
        + 0.2f * sin(freq * 1.3f * y + fs[1]))
    val dy = ampPx * (0.8f * sin(y * freq * 0.8f - x * freq * 0.6f + fs[2])
        + 0.2f * sin(freq * 1.3f * x + fs[3]))
    return Offset(x + dx, y + dy)
}
