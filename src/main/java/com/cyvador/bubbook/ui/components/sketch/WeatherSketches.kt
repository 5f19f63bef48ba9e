/*
 * Maps a stored weather string to a WeatherKind and draws that kind as a 48-unit vector icon.
 * weatherKindFor picks the kind. weatherSteps lists its paint operations from back to front.
 * weatherVector replays that list into an ImageVector, which WeatherIcon caches and shows at the
 * requested size. Fills take their colours from the palette, and every outline is stroked in
 * p.ink.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun WeatherIcon(kind: WeatherKind, size: Dp, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    // Strokes are in viewport units, so small icons get thicker lines: at 16.dp the scale is 1/3
    // and 2.8 draws about 0.93dp, while at 48.dp 1.9 draws 1.9dp.
    val stroke = if (size < 24.dp) 2.8f else 1.9f
    // The vector is rebuilt only when the kind, palette or stroke width changes, not on every
    // recomposition.
    val vector = remember(kind, p, stroke) { weatherVector(kind, p, stroke) }
    // The Unspecified tint keeps the vector's own fill and ink colours instead of recolouring the
    // whole icon.
    Icon(vector, contentDescription = null, modifier = modifier.size(size), tint = Color.Unspecified)
}

/**
 * Matching is exact string equality against the first six presetWeathers entries, in that order,
 * so index order decides the kind; any other string falls back to Custom.
 */
fun weatherKindFor(stored: String): WeatherKind = when (stored) {
    DiaryRules.presetWeathers[0] -> WeatherKind.Sunny
    DiaryRules.presetWeathers[1] -> WeatherKind.Cloudy
    DiaryRules.presetWeathers[2] -> WeatherKind.Overcast
    DiaryRules.presetWeathers[3] -> WeatherKind.Rain
    DiaryRules.presetWeathers[4] -> WeatherKind.Wind
    DiaryRules.presetWeathers[5] -> WeatherKind.Snow
    else -> WeatherKind.Custom
}

fun weatherBadgeFill(kind: WeatherKind, p: com.cyvador.bubbook.ui.theme.AppPalette): Color = when (kind) {
    WeatherKind.Sunny -> p.postYellow
    WeatherKind.Rain, WeatherKind.Snow -> p.postBlue
    else -> p.surface2
}

/**
 * Steps are painted in list order, so later entries cover earlier ones.
 */
private fun weatherSteps(kind: WeatherKind, p: com.cyvador.bubbook.ui.theme.AppPalette) = when (kind) {
    WeatherKind.Sunny -> listOf(
        WeatherStep.Fill(SUN_DISC, illustrationFill(IllustrationKind.Sun, p.night)),
        WeatherStep.Line(SUN_DISC),
        WeatherStep.Line(SUN_RAYS),
    )
    // The cloud fill is unshifted and comes after the sun, so it hides the lower part of the
    // peeking sun before the cloud outline is drawn on top.
    WeatherKind.Cloudy -> listOf(
        WeatherStep.Fill(PEEK_SUN, illustrationFill(IllustrationKind.Sun, p.night)),
        WeatherStep.Line(PEEK_SUN),
        WeatherStep.Line(PEEK_RAYS),
        WeatherStep.Fill(CLOUD, p.surface, offset = false),
        WeatherStep.Line(CLOUD),
    )
    // The back cloud line is drawn first so that the front cloud's fill covers its overlapping
    // part.
    WeatherKind.Overcast -> listOf(
        WeatherStep.Line(CLOUD_BACK),
        WeatherStep.Fill(CLOUD, p.track, offset = false),
        WeatherStep.Line(CLOUD),
    )
    // The drops start at y=36, below the raised cloud's base at y=31.
    WeatherKind.Rain -> listOf(
        WeatherStep.Fill(CLOUD_HIGH, illustrationFill(IllustrationKind.Bottle, p.night)),
        WeatherStep.Line(CLOUD_HIGH),
        WeatherStep.Line("M16 36 l-2 5 M24 36 l-2 5 M32 36 l-2 5"),
    )
    // Only the small core disc is filled, and the full arm pattern is stroked over it.
    WeatherKind.Snow -> listOf(
        WeatherStep.Fill(FLAKE_CORE, illustrationFill(IllustrationKind.Bottle, p.night)),
        WeatherStep.Line(FLAKE),
    )
    WeatherKind.Wind -> listOf(
        WeatherStep.Fill(LEAF, illustrationFill(IllustrationKind.Growth, p.night)),
        WeatherStep.Line(GUST),
        WeatherStep.Line(LEAF),
        WeatherStep.Line("M35 35 l3 -3"),
    )
    WeatherKind.Custom -> listOf(
        WeatherStep.Fill(CLOUD, illustrationFill(IllustrationKind.Growth, p.night)),
        WeatherStep.Line(CLOUD),
        WeatherStep.Line(SPARK),
        WeatherStep.Line("M20 31 q4 3 8 0"),
    )
}

private fun weatherVector(
    kind: WeatherKind,
    p: com.cyvador.bubbook.ui.theme.AppPalette,
    stroke: Float,
): ImageVector = ImageVector.Builder(
    name = "weather_${kind.name}",
    defaultWidth = 48.dp,
    defaultHeight = 48.dp,
    viewportWidth = 48f,
    viewportHeight = 48f,
).apply {
    // Each Fill step with offset=true is wrapped in its own group translated by 2.5 units right
    // and down. clearGroup closes that group so later paths are not shifted. Line steps are never
    // translated.
    weatherSteps(kind, p).forEach { step ->
        when (step) {
            is WeatherStep.Fill -> {
                if (step.offset) addGroup(translationX = 2.5f, translationY = 2.5f)
                addPath(
                    pathData = PathParser().parsePathString(step.d).toNodes(),
                    fill = SolidColor(step.color),
                )
                if (step.offset) clearGroup()
            }
            is WeatherStep.Line -> addPath(
                pathData = PathParser().parsePathString(step.d).toNodes(),
                stroke = SolidColor(p.ink),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }
}.build()

/**
 * A circle of radius 9 centred at (24,24), drawn as two half-circle arcs.
 */
private const val SUN_DISC = "M15,24 a9,9 0 1,0 18,0 a9,9 0 1,0 -18,0 Z"

private const val SUN_RAYS = "M24 6 v5 M24 37 v5 M6 24 h5 M37 24 h5 M11 11 l3.5 3.5 M33.5 33.5 l3.5 3.5 M37 11 l-3.5 3.5 M14.5 33.5 l-3.5 3.5"

/**
 * The same cloud outline as CLOUD but placed 7 units higher, leaving space below it for rain
 * strokes.
 */
private const val CLOUD_HIGH = "M10 31 H35 A7 7 0 0 0 35.5 17 A9.5 9.5 0 0 0 17.5 15.5 A7.8 7.8 0 0 0 10 31 Z"

/**
 * A circle of radius 7 centred at (31,17), which peeks out above and to the right of the cloud.
 */
private const val PEEK_SUN = "M24,17 a7,7 0 1,0 14,0 a7,7 0 1,0 -14,0 Z"

private const val PEEK_RAYS = "M31 5 v3 M41.5 9.5 l-2 2 M44 17 h-3 M21 9.5 l2 2"

private const val CLOUD_BACK = "M26 16 a7 7 0 0 1 13 1.5 a5.5 5.5 0 0 1 2 10.5"

private const val CLOUD = "M11 38 H35 A7 7 0 0 0 35.5 24 A9.5 9.5 0 0 0 17.5 22.5 A7.8 7.8 0 0 0 11 38 Z"

private const val FLAKE_CORE = "M18,24 a6,6 0 1,0 12,0 a6,6 0 1,0 -12,0 Z"

/**
 * A vertical arm and two diagonal arms through (24,24), with chevrons near each arm's ends.
 */
private const val FLAKE =
    "M24 8 v32 M10.1 16 l27.8 16 M10.1 32 l27.8 -16 M20 10 l4 3 l4 -3 M20 38 l4 -3 l4 3 M9 21 l4.5 -0.5 l-1.5 -4.5 M39 27 l-4.5 0.5 l1.5 4.5 M9 27 l4.5 0.5 l-1.5 4.5 M39 21 l-4.5 -0.5 l1.5 -4.5"

/**
 * Three horizontal strokes, the first two ending in curls.
 */
private const val GUST = "M6 18 H29 a5 5 0 1 0 -5 -5 M6 26 H37 a5 5 0 1 1 -5 5 M10 34 H22"

private const val LEAF = "M33 37 q8 -1 9 -9 q-8 0 -9 9z"

/**
 * A small plus sign centred at (40,9).
 */
private const val SPARK = "M40 6 v6 M37 9 h6"
