/*
 * Draws one frame of the growth chart's entry animation for an intro progress in 0..1. It works
 * out the plot rectangle and a padded value range, then draws the axis lines, the band fill, the
 * reference curves and the baby's curve, both of which are drawn in part as progress advances.
 * After that come the dots and age labels, and finally a tilted label with a hand-drawn arrow.
 * GrowthIntroCache keeps the built paths and their measurers between frames and rebuilds them only
 * when the canvas size or the state changes.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.animation.core.LinearEasing
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.handArrowPath
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.AppPalette
import kotlin.math.abs

/** 参考线：完整 path + 测量器 + 截取用的片段 path + 所属 level。 */
private class RefStroke(val path: Path, val measure: PathMeasure, val segment: Path, val level: Int)

/** 入场动画缓存：参考线 path + 测量器，宝宝折线 path + 测量器。 */
private class GrowthIntroCache {
    /**
     * A width and height of -1 never match a real canvas size, so the first frame always builds
     * the paths.
     */
    var width = -1f
    var height = -1f
    /**
     * The cached state is compared with != on every frame. Any state that differs in this way
     * forces the paths to be rebuilt.
     */
    var state: GrowthChartState? = null
    val refs = mutableListOf<RefStroke>()
    val baby = Path()
    val babyMeasure = PathMeasure()
    val babySeg = Path()
    /**
     * This is set only during a rebuild. It is true when at least two points exist, so a single
     * point gets a dot but no line.
     */
    var hasBaby = false
}

/** 生长曲线刷入动画：[intro]∈[0,1] 为入场进度；参考线、宝宝曲线用 [PathMeasure.getSegment] 按进度截取画出，
 *  数据点依次弹入，宝宝曲线画完后显示「这里」标签与手绘箭头。
 */
private fun DrawScope.drawGrowthIntro(
    state: GrowthChartState, intro: Float,
    measurer: TextMeasurer, p: AppPalette, here: String,
    axisStyle: TextStyle, hereStyle: TextStyle, cache: GrowthIntroCache,
) {
    // The left and bottom margins are wider because they hold the value labels and the age labels.
    val left = 30.dp.toPx()
    val right = size.width - 10.dp.toPx()
    val top = 10.dp.toPx()
    val bottom = size.height - 22.dp.toPx()
    // Each plot dimension is kept to at least 1px, so the mapping stays well defined on a very
    // small canvas.
    val plotW = (right - left).coerceAtLeast(1f)
    val plotH = (bottom - top).coerceAtLeast(1f)

    val xMin = state.xAxis.xMin
    val xMax = state.xAxis.xMax
    // An empty or reversed age range would divide by zero in xPx, so it throws instead.
    if (xMax <= xMin) error("成长曲线横轴 degenerate: $xMin .. $xMax")
    if (state.xAxis.ticks.isEmpty()) error("成长曲线横轴无刻度")

    run {
        // The value range covers both the baby's points and every band, so no reference curve is
        // clipped.
        val vals = (state.points.map { it.value } + state.bands.flatMap { it.ys })
        var vmin = vals.minOrNull() ?: 0.0
        var vmax = vals.maxOrNull() ?: 1.0
        // If all values are equal, the range is widened by 1 on each side. For example, 4 and 4
        // become 3..5.
        if (abs(vmax - vmin) < 1e-6) { vmin -= 1.0; vmax += 1.0 }
        // The range gets 8% padding on each side. For example, 3..5 has a pad of 0.16 and becomes
        // 2.84..5.16, so points never sit on the border.
        val pad = (vmax - vmin) * 0.08
        vmin -= pad; vmax += pad

        // 纵轴三条横线（下/中/上）+ 数值标签
        for (v in listOf(vmin, (vmin + vmax) / 2, vmax)) {
            val y = yPx(bottom, vmin, vmax, plotH, v)
            drawLine(p.line, Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
            val layout = measurer.measure(formatAxis(v, state.metric), axisStyle)
            drawText(layout, topLeft = Offset(left - 6.dp.toPx() - layout.size.width, y - layout.size.height / 2f))
        }

        // level 1 与 -1 两条曲线之间的填充带
        val upper = state.bands.firstOrNull { it.level == 1 }
        val lower = state.bands.firstOrNull { it.level == -1 }
        // Shading needs both the level 1 and level -1 curves. If either one is missing, no fill is
        // drawn.
        if (upper != null && lower != null) {
            val fill = Path()
            upper.xs.forEachIndexed { i, x ->
                if (i == 0) fill.moveTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, upper.ys[i]))
                else fill.lineTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, upper.ys[i]))
            }
            // The lower curve is walked in reverse, so the outline runs right along the upper
            // curve and back left along the lower one, forming a closed loop.
            for (i in lower.xs.size - 1 downTo 0) {
                fill.lineTo(xPx(left, xMin, xMax, plotW, lower.xs[i]), yPx(bottom, vmin, vmax, plotH, lower.ys[i]))
            }
            fill.close()
            drawPath(fill, p.sage.copy(alpha = 0.35f))
        }

        val cssPath = 1.6f.dp.toPx()
        val cssRef = 1.3f.dp.toPx()

        // 静态层（尺寸/state 变化才重建）
        if (cache.width != size.width || cache.height != size.height || cache.state != state) {
            // The size and state are recorded together with the rebuild. The next frame with the
            // same size and state then reuses the paths.
            cache.width = size.width; cache.height = size.height; cache.state = state
            cache.refs.clear()
            for (b in state.bands) {
                // Only levels 0, ±2 and ±3 with at least two samples become stroked reference
                // curves. Levels ±1 appear only as the shaded fill.
                if (b.xs.size < 2 || (abs(b.level) != 0 && abs(b.level) != 2 && abs(b.level) != 3)) continue
                val rp = Path(); b.xs.forEachIndexed { i, x ->
                    if (i == 0) rp.moveTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, b.ys[i]))
                    else rp.lineTo(xPx(left, xMin, xMax, plotW, x), yPx(bottom, vmin, vmax, plotH, b.ys[i]))
                }
                // forceClosed is false, so the measured length covers the open polyline only.
                val m = PathMeasure(); m.setPath(rp, false)
                cache.refs.add(RefStroke(rp, m, Path(), b.level))
            }
            // The path is rewound before it is rebuilt, so old segments are cleared.
            cache.baby.rewind()
            cache.hasBaby = state.points.size >= 2
            if (cache.hasBaby) {
                cache.baby.moveTo(xPx(left, xMin, xMax, plotW, state.points.first().ageMonths), yPx(bottom, vmin, vmax, plotH, state.points.first().value))
                state.points.drop(1).forEach { pt -> cache.baby.lineTo(xPx(left, xMin, xMax, plotW, pt.ageMonths), yPx(bottom, vmin, vmax, plotH, pt.value)) }
                cache.babyMeasure.setPath(cache.baby, false)
            }
        }

        // Intro progress is turned into elapsed milliseconds over a total that depends on the
        // point count. This lets each layer's timing be expressed as a delay and a duration.
        val elapsed = intro * AppMotion.curveTotalMs(state.points.size)
        val gridP = AppMotion.span(elapsed, 200, 600, AppMotion.cssEaseOut)       // 参考线
        val curveP = AppMotion.span(elapsed, 350, 750, AppMotion.curveMeEasing)  // 宝宝曲线

        // 参考线，按进度截取刷入（进度≥1 直接画全）
        for (rs in cache.refs) {
            // Nothing is drawn until the reference layer has started.
            if (gridP <= 0f) continue
            val color = if (abs(rs.level) == 0) p.ink.copy(alpha = 0.8f) else p.ink3
            // Level 0 is drawn as a thicker solid line. Level ±2 is dashed (6dp on, 5dp off) and
            // level ±3 is dotted (1.5dp on, 4dp off).
            val style = if (abs(rs.level) == 0)
                Stroke(cssPath, cap = StrokeCap.Round, join = StrokeJoin.Round)
            else Stroke(cssRef, cap = StrokeCap.Round, join = StrokeJoin.Miter, pathEffect = PathEffect.dashPathEffect(
                floatArrayOf((if (abs(rs.level) == 2) 6f.dp else 1.5f.dp).toPx(), (if (abs(rs.level) == 2) 5f.dp else 4f.dp).toPx()), 0f))
            // At full progress the stored path is drawn directly, which skips segment extraction.
            if (gridP >= 1f) { drawPath(rs.path, color, style = style); continue }
            val len = rs.measure.length
            // A zero-length path has nothing to extract, so it is skipped.
            if (len <= 0f) continue
            // The reusable segment path is cleared first, because getSegment adds to its
            // destination.
            rs.segment.rewind()
            // The segment covers the first gridP share of the length. For example, a length of 300
            // at 0.4 draws the first 120px.
            if (!rs.measure.getSegment(0f, len * gridP, rs.segment, true)) error("参考线截取失败")
            drawPath(rs.segment, color, style = style)
        }
        // 宝宝曲线（按进度截取刷入）
        if (cache.hasBaby && curveP > 0f) {
            val style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The baby's line uses the same partial or full drawing logic as the reference curves,
            // but with its own progress and colour.
            if (curveP >= 1f) { drawPath(cache.baby, p.coral, style = style) }
            else {
                val len = cache.babyMeasure.length
                if (len > 0f) {
                    cache.babySeg.rewind()
                    if (!cache.babyMeasure.getSegment(0f, len * curveP, cache.babySeg, true)) error("宝宝线截取失败")
                    drawPath(cache.babySeg, p.coral, style = style)
                }
            }
        }
        // 数据点：依次弹入，最后一个点更大
        state.points.forEachIndexed { i, pt ->
            val raw = AppMotion.span(elapsed, AppMotion.dotDelayMs(i, state.points.size), 300, LinearEasing)
            // Each dot has its own start delay. Its raw progress drives both its scale and its
            // alpha.
            val s = AppMotion.popScale(raw); val a = AppMotion.popAlpha(raw)
            // Dots that are not yet visible are skipped.
            if (s <= 0f || a <= 0f) return@forEachIndexed
            // The radius is 4dp, or 5.5dp for the last point, multiplied by the pop scale.
            val r = (if (i == state.points.lastIndex) 5.5f.dp else 4.dp).toPx() * s
            val c = Offset(xPx(left, xMin, xMax, plotW, pt.ageMonths), yPx(bottom, vmin, vmax, plotH, pt.value))
            // A ring 1.6dp larger in the background colour is drawn under each dot to separate it
            // from the lines beneath.
            drawCircle(p.bg, r + 1.6f.dp.toPx(), c, alpha = a)
            drawCircle(p.coral, r, c, alpha = a)
        }

        // 横轴刻度标签
        for (t in state.xAxis.ticks) {
            val layout = measurer.measure(t.label, axisStyle)
            // Each age label is centred on its tick's x position.
            val tx = xPx(left, xMin, xMax, plotW, t.ageMonths) - layout.size.width / 2f
            drawText(layout, topLeft = Offset(tx, bottom + 4.dp.toPx()))
        }

        // 宝宝曲线画完后画「这里」标签 + 手绘箭头
        if (curveP >= 1f && state.points.isNotEmpty()) {
            // The label and arrow point at the last point, and they appear only after the curve is
            // fully drawn.
            val lp = state.points.last()
            val px = xPx(left, xMin, xMax, plotW, lp.ageMonths)
            val py = yPx(bottom, vmin, vmax, plotH, lp.value)
            val hereLabel = measurer.measure(here, hereStyle)

            // 手绘箭头尺寸
            val drawArrowW = 26.dp.toPx()
            val drawArrowH = 16.dp.toPx()
            // If there is room to the left of the point for the label plus 36dp, the label and
            // arrow go on the left. Otherwise they go on the right.
            val flipArrow = px > left + hereLabel.size.width + 36.dp.toPx()
            val hereTilt = -4f

            // 标签位置（翻转时标签挪左侧）
            val labelX = if (flipArrow) (px - 8.dp.toPx() - hereLabel.size.width).coerceAtLeast(0f)
                         else (px + 8.dp.toPx()).coerceAtMost(size.width - hereLabel.size.width)
            // The label sits 34dp above the point and is kept at least 0, so it stays inside the
            // top edge.
            val labelY = (py - 34.dp.toPx() - hereLabel.size.height).coerceAtLeast(0f)
            val labelCenter = Offset(labelX + hereLabel.size.width / 2f, labelY + hereLabel.size.height / 2f)
            // 标签绕自身中心倾斜 hereTilt 度
            rotate(hereTilt, labelCenter) {
                drawText(hereLabel, topLeft = Offset(labelX, labelY))
            }

            val path = handArrowPath(Size(drawArrowW, drawArrowH))
            // 箭头位置（基于终点 px,py）
            val arrowX = if (flipArrow) px - 28.dp.toPx() else px + 2.dp.toPx()
            // The arrow is kept below the label's height, so near the top it does not overlap the
            // text.
            val arrowY = (py - 18.dp.toPx()).coerceAtLeast(hereLabel.size.height.toFloat())

            translate(arrowX, arrowY) {
                val arrowStroke = Stroke(
                    1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
                )
                // 未翻转时箭头绕自身中心水平镜像
                if (flipArrow) drawPath(path, p.coral, style = arrowStroke)
                else scale(-1f, 1f, pivot = Offset(drawArrowW / 2f, drawArrowH / 2f)) {
                    drawPath(path, p.coral, style = arrowStroke)
                }
            }
        }
    }
}

/**
 * Values map linearly and upward from bottom. For example, with bottom 200, plotH 190 and a range
 * of 0..10, the value 5 maps to 200 − 0.5×190 = 105.
 */
private fun yPx(bottom: Float, vmin: Double, vmax: Double, plotH: Float, v: Double): Float =
    bottom - ((v - vmin) / (vmax - vmin)).toFloat() * plotH

/**
 * Ages map linearly from left. xMin lands on left and xMax lands on left + plotW.
 */
private fun xPx(left: Float, xMin: Double, xMax: Double, plotW: Float, age: Double): Float =
    left + ((age - xMin) / (xMax - xMin)).toFloat() * plotW

/**
 * Weight is cut to one decimal and height or HC to a whole number. Both use toInt, which rounds
 * toward zero, so 3.47 shows as "3.4" and 75.9 as "75".
 */
private fun formatAxis(v: Double, metric: GrowthMetric): String {
    val d = v.toDouble()
    return when (metric) {
        GrowthMetric.Weight -> "${fmt(((d * 10).toInt() / 10.0))}"
        GrowthMetric.Height, GrowthMetric.HC -> "${d.toInt()}"
    }
}

/**
 * This removes a trailing ".0", so 3.0 shows as "3" while 3.5 stays "3.5".
 */
private fun fmt(v: Double): String {
    val s = v.toString()
    return if (s.endsWith(".0")) s.dropLast(2) else s
}
