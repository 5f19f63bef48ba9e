/*
 * Draws a small sketched mark for a record type. A type key selects a RecordMarkKind, markPaths
 * supplies its fill and outline path data, and RecordMark colours it from the app palette and
 * shows it as an icon. The vector is rebuilt only when the kind or its colours change.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * A circle of radius 2.2 centred at 24,33, drawn as two half arcs.
 */
private const val KNOB = "M24 33 m-2.2 0 a2.2 2.2 0 1 0 4.4 0 a2.2 2.2 0 1 0 -4.4 0"
/**
 * Shared shapes like this are listed in both fills and outlines, so the filled body and its ink
 * edge line up exactly.
 */
private const val METER = "M16 14 a4 4 0 0 1 4 -4 h8 a4 4 0 0 1 4 4 v18 a4 4 0 0 1 -4 4 h-8 a4 4 0 0 1 -4 -4 z"
private const val NOTEBOOK = "M14.5 8.5 h19 a3.5 3.5 0 0 1 3.5 3.5 v25 a3.5 3.5 0 0 1 -3.5 3.5 h-19 a2 2 0 0 1 -2 -2 v-28 a2 2 0 0 1 2 -2 z"
private const val SCREEN = "M19 15 a1 1 0 0 1 1 -1 h8 a1 1 0 0 1 1 1 v5 a1 1 0 0 1 -1 1 h-8 a1 1 0 0 1 -1 -1 z"
private const val STAR = "M24 6 l4.2 10.2 h10.6 l-8.6 6.6 3.3 10.6 L24 27.2 14.5 33.4 l3.3 -10.6 L9.2 16.2 h10.6 z"

/** Maps a record type key to its mark, or null when the type has none. */
fun recordMarkFor(typeKey: String): RecordMarkKind? = when (typeKey) {
    "jaundice" -> RecordMarkKind.Jaundice
    "diary" -> RecordMarkKind.Diary
    "first" -> RecordMarkKind.First
    else -> null
}

/** Fill and outline paths drawn for each mark kind. */
private fun markPaths(kind: RecordMarkKind): SketchPaths = when (kind) {
    RecordMarkKind.Jaundice -> SketchPaths(
        fills = listOf(METER),
        strokes = listOf(
            METER,
            SCREEN,
            "M24 24 v7",
            KNOB,
            "M8 20 h5 M35 20 h5",
        ),
        0f,
        0f,
    )
    RecordMarkKind.Diary -> SketchPaths(
        fills = listOf(NOTEBOOK),
        strokes = listOf(
            NOTEBOOK,
            "M18 9 v31",
            "M22.5 17 h9 M22.5 23 h9 M22.5 29 h5.5",
            "M10 15 h5.5 M10 22 h5.5 M10 29 h5.5",
        ),
        0f,
        0f,
    )
    RecordMarkKind.First -> SketchPaths(
        fills = listOf(STAR),
        strokes = listOf(STAR),
        0f,
        0f,
    )
}

@Composable
fun RecordMark(
    kind: RecordMarkKind,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // Exhaustive over RecordMarkKind, as is markPaths, so a new kind must be added in both places
    // to compile.
    val fillColor = when (kind) {
        RecordMarkKind.Jaundice -> palette.mustard
        RecordMarkKind.Diary -> palette.blush
        RecordMarkKind.First -> palette.breast
    }
    val inkColor = palette.ink
    // Keyed on kind and both colours, so a palette change rebuilds the vector while other
    // recompositions reuse it.
    val drawable = remember(fillColor, kind, inkColor) {
        sketchVector(
            name = kind.name,
            paths = markPaths(kind),
            fill = fillColor,
            line = inkColor,
        )
    }
    // Unspecified tint keeps the vector's own fill and ink colours; the null description leaves
    // the mark out of accessibility.
    Icon(
        imageVector = drawable,
        contentDescription = null,
        modifier = modifier.size(size),
        tint = Color.Unspecified,
    )
}
