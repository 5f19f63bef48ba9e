/*
 * Defines tapeShape, a closed polygon built from fixed percentage points. The points zigzag near
 * both ends of the top and bottom edges and run straight between them.
 */
@file:JvmName("WobbleShapeKt")

package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.shape.GenericShape

/** A tape strip with jagged edges, drawn through points given as percentages of the size. */
val tapeShape = GenericShape { size, _ ->
    val notches = listOf(
        0f to 8f, 3f to 0f, 6f to 10f, 9f to 0f, 12f to 6f,
        88f to 4f, 91f to 0f, 94f to 10f, 97f to 0f, 100f to 6f,
        100f to 94f, 97f to 100f, 94f to 90f, 91f to 100f, 88f to 94f,
        12f to 96f, 9f to 100f, 6f to 90f, 3f to 100f, 0f to 92f,
    )

    fun x(percent: Float) = size.width * (percent / 100f)
    fun y(percent: Float) = size.height * (percent / 100f)
    // Each pair is (x%, y%) of the size, so with a width of 200 the point 88f to 4f lands at x =
    // 176. The points run along the top, down the right side and back along the bottom.
    moveTo(x(notches[0].first), y(notches[0].second))
    for (i in 1 until notches.size) {
        lineTo(x(notches[i].first), y(notches[i].second))
    }
    close()
}
