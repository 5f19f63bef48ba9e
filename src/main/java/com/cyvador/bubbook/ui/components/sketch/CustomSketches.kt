/*
 * Draws the icons for user-defined types as two-tone sketches. CustomIllustration first settles on
 * a fill colour and a line colour. It then remembers a vector built by customIllustrationVector,
 * which passes the key's path set from customSketchPaths and both colours to sketchVector.
 * customSketchPaths sends seven keys to preset illustration paths and every other key to the
 * inline SVG path strings in drawnPaths. In most of those shapes the line list repeats the fill
 * outline and then adds detail strokes. The fill is the type's hex colour blended into the day or
 * night background, worked out outside composition.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.cyvador.bubbook.data.custom.CustomTypeIcons
import com.cyvador.bubbook.ui.custom.customColor
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appPalette

/**
 * 自定义图标的插画：按 [colorHex] 混出的填充色与描线色绘制。
 * [fill] 为空时取 [customSketchFill] 的混色，[line] 为空时取当前主题的墨色。
 */
@Composable
fun CustomIllustration(
    iconKey: String,
    colorHex: String,
    size: Dp,
    modifier: Modifier = Modifier,
    fill: Color? = null,
    line: Color? = null,
) {
    // Reading the palette from the composition local makes a theme switch recompose this call,
    // which gives new default fill and line colours.
    val palette = LocalAppPalette.current
    // Only palette.night is passed on here. customSketchFill takes its background from
    // appPalette(night), not from the colours of this palette instance.
    val resolvedFill = fill ?: customSketchFill(colorHex, palette.night)
    val resolvedLine = line ?: palette.ink
    // 向量按图标与两种颜色缓存，任一变化才重建。
    val vector = remember(iconKey, resolvedFill, resolvedLine) {
        // The colours are resolved before remember so they can act as keys. An explicit fill, or a
        // hex value that mixes to a different colour, builds a new vector. Hex strings that blend
        // to an equal colour reuse the cached one.
        customIllustrationVector(iconKey, resolvedFill, resolvedLine)
    }
    // Color.Unspecified stops Icon from tinting, so the fill and line colours built into the
    // vector show unchanged. The null description marks the drawing as decorative for
    // accessibility.
    Icon(vector, null, modifier.size(size), tint = Color.Unspecified)
}

/** 由图标键与填充、描线色生成插画向量。 */
internal fun customIllustrationVector(iconKey: String, fill: Color, line: Color): ImageVector =
    sketchVector(name = "custom_$iconKey", paths = customSketchPaths(iconKey), fill = fill, line = line)

/**
 * 把自定义色按比例混入主题底色得到填充色：夜间混入 surface（自定义色占 0.6），
 * 日间混入 bg（自定义色占 0.45），结果不透明。
 */
internal fun customSketchFill(hex: String, night: Boolean): Color {
    // Only the red, green and blue of the custom colour feed the mix below. Its alpha never
    // reaches the result.
    val c = customColor(hex)
    // The palette is rebuilt from the flag on every call, not read from a composition local, so
    // this plain function can also run outside composition, as it does from
    // customIllustrationVector callers.
    val palette = appPalette(night)
    val bg = if (night) palette.surface else palette.bg
    val ratio = if (night) 0.6f else 0.45f
    // The two weights always sum to one. Each channel therefore lands between the background value
    // and the custom value, so it stays within 0..1.
    val keep = 1f - ratio
    // Night example: a surface red of 0.2 and a custom red of 1.0 give 0.2 × 0.4 + 1.0 × 0.6 =
    // 0.68. Day example: a bg red of 1.0 and a custom red of 0.0 give 1.0 × 0.55 + 0 = 0.55, so
    // the lighter base dominates by day.
    return Color(
        bg.red * keep + c.red * ratio,
        bg.green * keep + c.green * ratio,
        bg.blue * keep + c.blue * ratio,
        1f,
    )
}

/**
 * 自定义图标的路径：有对应预置插画的复用其路径，其余走 [drawnPaths]。
 */
internal fun customSketchPaths(iconKey: String): SketchPaths {
    // This check runs before the dispatch, so any key it rejects fails before a path lookup. A key
    // it accepts that matches neither a preset branch nor a drawnPaths branch still ends in the
    // error thrown by drawnPaths.
    CustomTypeIcons.require(iconKey)
    // These seven keys map to presets whose kind names differ from the keys, for example "pill" to
    // Tonic and "droplet" to Drop. Because they match here first, a drawnPaths entry under one of
    // these keys would never be reached.
    return when (iconKey) {
        "baby" -> illustrationPaths(IllustrationKind.Baby)
        "droplet" -> illustrationPaths(IllustrationKind.Drop)
        "pill" -> illustrationPaths(IllustrationKind.Tonic)
        "thermometer" -> illustrationPaths(IllustrationKind.Temperature)
        "sun" -> illustrationPaths(IllustrationKind.Sun)
        "bath" -> illustrationPaths(IllustrationKind.Bath)
        "moon" -> illustrationPaths(IllustrationKind.Moon)
        else -> drawnPaths(iconKey)
    }
}

/** 没有预置插画的自定义图标各自的填充与描线路径；未知键抛错。 */
private fun drawnPaths(iconKey: String): SketchPaths = when (iconKey) {
    "flower" -> SketchPaths(
        fills = listOf("M29.9 8.9 A6.2 6.2 0 0 1 33.5 20.1 A6.2 6.2 0 0 1 24 27 A6.2 6.2 0 0 1 14.5 20.1 A6.2 6.2 0 0 1 18.1 8.9 A6.2 6.2 0 0 1 29.9 8.9z"),
        strokes = listOf("M29.9 8.9 A6.2 6.2 0 0 1 33.5 20.1 A6.2 6.2 0 0 1 24 27 A6.2 6.2 0 0 1 14.5 20.1 A6.2 6.2 0 0 1 18.1 8.9 A6.2 6.2 0 0 1 29.9 8.9z", "M20.5,17 a3.5,3.5 0 1,0 7,0 a3.5,3.5 0 1,0 -7,0 Z", "M24 29.5 v12.5", "M24 37 q-7 0 -9 -6 q6 0 9 6"),
    )
    "pencil" -> SketchPaths(
        fills = listOf("M13 29 L31 11 L37 17 L19 35z"),
        strokes = listOf("M13 29 L31 11 L37 17 L19 35z", "M13 29 L9 39 L19 35", "M27 15 l6 6", "M10.5 35 l2.5 2.5"),
    )
    "car" -> SketchPaths(
        fills = listOf("M6 34 v-8 q0 -3 3 -3 l5 -8 h18 l6 8 q4 0 4 4 v7z"),
        strokes = listOf("M10 34 H6 v-8 q0 -3 3 -3 l5 -8 h18 l6 8 q4 0 4 4 v7 h-4 M18 34 h12", "M16 23 l3 -5 h11 l4 5z M24 18 v5", "M10,34 a4,4 0 1,0 8,0 a4,4 0 1,0 -8,0 Z", "M30,34 a4,4 0 1,0 8,0 a4,4 0 1,0 -8,0 Z"),
    )
    "cup" -> SketchPaths(
        fills = listOf("M10 17 h22 v15 a8 8 0 0 1 -8 8 h-6 a8 8 0 0 1 -8 -8z"),
        strokes = listOf("M10 17 h22 v15 a8 8 0 0 1 -8 8 h-6 a8 8 0 0 1 -8 -8z", "M32 21 h3 a5 5 0 0 1 0 10 h-3", "M16 12 q-2 -3 0 -6 M22 12 q-2 -3 0 -6 M28 12 q-2 -3 0 -6"),
    )
    "book" -> SketchPaths(
        fills = listOf("M24 14 q-7 -5 -17 -3 v26 q10 -2 17 3z", "M24 14 q7 -5 17 -3 v26 q-10 -2 -17 3z"),
        strokes = listOf("M24 14 q-7 -5 -17 -3 v26 q10 -2 17 3z", "M24 14 q7 -5 17 -3 v26 q-10 -2 -17 3z", "M11 18 q5 -1 9 1 M11 24 q5 -1 9 1", "M28 19 q4 -2 9 -1 M28 25 q4 -2 9 -1"),
    )
    "leaf" -> SketchPaths(
        fills = listOf("M10 38 C10 20 22 9 40 8 C39 26 28 38 10 38z"),
        strokes = listOf("M10 38 C10 20 22 9 40 8 C39 26 28 38 10 38z", "M7 41 L30 18", "M17 31 h7 M22 26 v-7 M27 21 h5"),
    )
    "star" -> SketchPaths(
        fills = listOf("M24 8.5 L28.4 19.4 L40.2 20.2 L31.1 27.8 L34 39.3 L24 33 L14 39.3 L16.9 27.8 L7.8 20.2 L19.6 19.4z"),
        strokes = listOf("M24 8.5 L28.4 19.4 L40.2 20.2 L31.1 27.8 L34 39.3 L24 33 L14 39.3 L16.9 27.8 L7.8 20.2 L19.6 19.4z", "M39 6 v5 M36.5 8.5 h5", "M9 8 v3 M7.5 9.5 h3"),
    )
    "apple" -> SketchPaths(
        fills = listOf("M24 15 c-4 -3 -14 -3 -15 8 c-1 10 7 19 12 18 c2 0 2 -1 3 -1 c1 0 1 1 3 1 c5 1 13 -8 12 -18 c-1 -11 -11 -11 -15 -8z"),
        strokes = listOf("M24 15 c-4 -3 -14 -3 -15 8 c-1 10 7 19 12 18 c2 0 2 -1 3 -1 c1 0 1 1 3 1 c5 1 13 -8 12 -18 c-1 -11 -11 -11 -15 -8z", "M24 15 q0 -5 3 -8", "M26 11 q5 -6 11 -4 q-4 6 -11 4z", "M14 24 q0 -4 3 -5"),
    )
    "cloud" -> SketchPaths(
        fills = listOf("M13 35 a7 7 0 0 1 0 -14 a11 11 0 0 1 21 -2 a8 8 0 0 1 1 16z"),
        strokes = listOf("M13 35 a7 7 0 0 1 0 -14 a11 11 0 0 1 21 -2 a8 8 0 0 1 1 16z", "M17 25 a5 5 0 0 1 5 -4", "M18 40 l-1.5 3 M25 40 l-1.5 3 M32 40 l-1.5 3"),
    )
    "heart" -> SketchPaths(
        fills = listOf("M24 40 C10 31 7 23 7 17 a8.5 8.5 0 0 1 17 -2 a8.5 8.5 0 0 1 17 2 c0 6 -3 14 -17 23z"),
        strokes = listOf("M24 40 C10 31 7 23 7 17 a8.5 8.5 0 0 1 17 -2 a8.5 8.5 0 0 1 17 2 c0 6 -3 14 -17 23z", "M12.5 18 q0 -4 4 -5"),
    )
    "house" -> SketchPaths(
        fills = listOf("M12 19 L24 9 L36 19 v21 h-24z"),
        strokes = listOf("M8 22 L24 8 L40 22", "M12 19 v21 h24 v-21", "M21 40 v-9 h6 v9", "M31 13 v-5 h4 v8.5"),
    )
    "music" -> SketchPaths(
        fills = listOf("M10,35 a5,5 0 1,0 10,0 a5,5 0 1,0 -10,0 Z", "M27,31 a5,5 0 1,0 10,0 a5,5 0 1,0 -10,0 Z"),
        strokes = listOf("M10,35 a5,5 0 1,0 10,0 a5,5 0 1,0 -10,0 Z", "M27,31 a5,5 0 1,0 10,0 a5,5 0 1,0 -10,0 Z", "M20 35 V12 L37 8 V31", "M20 18 L37 14"),
    )
    "smile" -> SketchPaths(
        fills = listOf("M8,24 a16,16 0 1,0 32,0 a16,16 0 1,0 -32,0 Z"),
        strokes = listOf("M8,24 a16,16 0 1,0 32,0 a16,16 0 1,0 -32,0 Z", "M18 19 v3 M30 19 v3", "M16 28 q8 8 16 0"),
    )
    "timer" -> SketchPaths(
        fills = listOf("M10,27 a14,14 0 1,0 28,0 a14,14 0 1,0 -28,0 Z"),
        strokes = listOf("M10,27 a14,14 0 1,0 28,0 a14,14 0 1,0 -28,0 Z", "M20 6 h8 M24 6 v7", "M35 15 l3 -3", "M24 27 l5 -6", "M24 16 v2 M35 27 h-2 M24 38 v-2 M13 27 h2"),
    )
    "utensils" -> SketchPaths(
        fills = listOf("M13 12 h8 v4 a4 4 0 0 1 -8 0z", "M32 6 q6 4 6 16 h-6z"),
        strokes = listOf("M13 6 v10 a4 4 0 0 0 8 0 v-10 M17 6 v36", "M32 42 V6 q6 4 6 16 h-6"),
    )
    "footprints" -> SketchPaths(
        fills = listOf("M15 24 c-4 0 -6 5 -6 10 c0 5 2 8 5 8 c3 0 4 -3 4 -6 c0 -4 2 -6 2 -9 c0 -2 -2 -3 -5 -3z", "M30 14 c-4 0 -6 5 -6 10 c0 5 2 8 5 8 c3 0 4 -3 4 -6 c0 -4 2 -6 2 -9 c0 -2 -2 -3 -5 -3z"),
        strokes = listOf("M15 24 c-4 0 -6 5 -6 10 c0 5 2 8 5 8 c3 0 4 -3 4 -6 c0 -4 2 -6 2 -9 c0 -2 -2 -3 -5 -3z", "M30 14 c-4 0 -6 5 -6 10 c0 5 2 8 5 8 c3 0 4 -3 4 -6 c0 -4 2 -6 2 -9 c0 -2 -2 -3 -5 -3z", "M10.9,19 a1.6,1.6 0 1,0 3.2,0 a1.6,1.6 0 1,0 -3.2,0 Z", "M14.9,17.5 a1.6,1.6 0 1,0 3.2,0 a1.6,1.6 0 1,0 -3.2,0 Z", "M18.6,19.5 a1.4,1.4 0 1,0 2.8,0 a1.4,1.4 0 1,0 -2.8,0 Z", "M25.9,9 a1.6,1.6 0 1,0 3.2,0 a1.6,1.6 0 1,0 -3.2,0 Z", "M29.9,7.5 a1.6,1.6 0 1,0 3.2,0 a1.6,1.6 0 1,0 -3.2,0 Z", "M33.6,9.5 a1.4,1.4 0 1,0 2.8,0 a1.4,1.4 0 1,0 -2.8,0 Z"),
    )
    "sparkles" -> SketchPaths(
        fills = listOf("M20 10 q2 14 14 16 q-12 2 -14 16 q-2 -14 -14 -16 q12 -2 14 -16z"),
        strokes = listOf("M20 10 q2 14 14 16 q-12 2 -14 16 q-2 -14 -14 -16 q12 -2 14 -16z", "M36 5 q1 6 6 7 q-5 1 -6 7 q-1 -6 -6 -7 q5 -1 6 -7z", "M38,36 a1.5,1.5 0 1,0 3,0 a1.5,1.5 0 1,0 -3,0 Z"),
    )
    else -> error("未知自定义图标: $iconKey")
}
