/*
 * Builds Lucide-style ImageVectors from SVG path strings. The string overload of lucide wraps each
 * path in a LucidePath that is either fully filled or fully stroked. It then hands them to the
 * mixed overload, which parses each path and paints it black so that callers can recolor it with a
 * tint.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Lucide 风格图标：由 SVG 路径数据构建 ImageVector。
 *
 * 默认为 stroke 风格：黑色描边、round cap/join、线宽 2，颜色由调用方 tint。
 * 需要实心的地方用独立 fill 路径表达。
 */

/** 路径简写（默认仅描边）。 */
internal fun p(d: String, fill: Boolean = false, stroke: Boolean = true) = LucidePath(d, fill, stroke)

/** 统一路径：[filled] 为 true 时全部填充，否则全部描边。 */
private fun lucide(name: String, vararg pathD: String, filled: Boolean = false, strokeWidth: Float = 2f): ImageVector =
    lucide(name, *pathD.map { LucidePath(it, filled, !filled, strokeWidth) }.toTypedArray())

/** 混合图标（可同时含 stroke 与 fill 路径）。 */
private fun lucide(name: String, vararg paths: LucidePath): ImageVector {
    // Both the 24dp size and the 24x24 viewport match the Lucide grid, so path coordinates map one
    // to one.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    // A path without stroke gets a null stroke and width 0, and a path without fill gets a
    // transparent fill, so only the enabled parts show.
    paths.forEach { p ->
        check(p.fill || p.stroke) { "路径既不填也不描: $name" }
        b.addPath(
            pathData = PathParser().parsePathString(p.d).toNodes(),
            fill = if (p.fill) SolidColor(Color.Black) else SolidColor(Color.Transparent),
            stroke = if (p.stroke) SolidColor(Color.Black) else null,
            strokeLineWidth = if (p.stroke) p.strokeWidth else 0f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}
