/*
 * Builds a hand-drawn wobbly horizontal line. wobbleOffset gives a seeded vertical offset for each
 * position u from 0 to 1. wobbleLinePath samples that offset across the width and smooths the
 * samples into quadratic curves.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import java.util.Random
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

// Sum of two seeded sine waves, giving a repeatable hand-drawn wobble in [-1, 1].
fun wobbleOffset(u: Float, seed: Int, cycles: Int): Float {
    // A new seeded Random on every call yields the same two phases for every u, so all samples
    // along one line share the same waves. The weights 0.6 and 0.4 add up to 1.
    val rng = Random(seed.toLong())
    val phase1 = rng.nextFloat()
    val phase2 = rng.nextFloat() * 2f * PI
    return (sin(2.0 * PI * cycles * u + phase1 * 2.0 * PI) * 0.6 +
        sin(2.0 * PI * (2 * cycles + 1) * u + phase2) * 0.4).toFloat()
}

fun wobbleLinePath(width: Float, seed: Int, amplitudePx: Float, wavelengthPx: Float): Path {
    val path = Path()
    // Returns an empty path when the width or wavelength is not positive, which also avoids
    // dividing by zero below.
    if (width <= 0f || wavelengthPx <= 0f) return path
    // For example, width 300 and wavelength 32 give 300/6 = 50 steps and round(9.4) = 9 cycles.
    // The floors of 24 steps and 3 cycles apply to short lines.
    val steps = maxOf(
        24,
        (width / (6f * wavelengthPx / 32f)).roundToInt(),
    )
    val cycles = maxOf(
        3,
        (width / wavelengthPx).roundToInt(),
    )
    val points = Array(steps + 1) { i ->
        val u = i.toFloat() / steps
        val yOffset = wobbleOffset(u, seed, cycles) * amplitudePx
        Offset(u * width, yOffset)
    }
    path.moveTo(points[0].x, points[0].y)
    for (i in 0 until steps) {
        val midX = (points[i].x + points[i + 1].x) / 2f
        val midY = (points[i].y + points[i + 1].y) / 2f
        // Each curve uses a sample as its control point and ends at the midpoint to the next
        // sample, which keeps the joins smooth. The final lineTo then reaches the last sample.
        path.quadraticBezierTo(points[i].x, points[i].y, midX, midY)
    }
    path.lineTo(points[steps].x, points[steps].y)
    return path
}
