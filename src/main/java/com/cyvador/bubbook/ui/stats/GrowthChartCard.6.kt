/*
 * Draws the stats growth chart, first playing an intro through drawGrowthIntro while a progress
 * value runs from 0 to 1, then painting the finished chart once progress reaches 1. The finished
 * chart maps age in months to x and the measured value to y, with the y range taken from both the
 * user's points and the SD bands. It draws, in order, the grid and y labels, the ±1 SD fill, the
 * 0/±2/±3 reference curves, the user's line and dots, the x tick labels, and a tilted label with a
 * hand-drawn arrow at the latest point. The LaunchedEffect restarts progress whenever the state or
 * the reduced-motion setting changes.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.handArrowPath
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlin.math.abs

@Composable
private fun GrowthCanvas(state: GrowthChartState) {
    val measurer = rememberTextMeasurer()
    val p = LocalAppPalette.current
    val nowLabel = stringResource(R.string.stats_growth_here)
    val axisStyle = TextStyle(color = p.ink3, fontSize = 11.sp)
    val latestStyle = TextStyle(color = p.coral, fontSize = 13.5.sp)
    val reducedMotion = LocalReducedMotion.current
    // The start value follows reducedMotion so that, with reduced motion, the very first frame
    // already shows the finished chart. remember ignores later changes, so the LaunchedEffect
    // below re-syncs the value.
    val progress = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Kept across recompositions and frames, then handed to every drawGrowthIntro call.
    val introCache = remember { GrowthIntroCache() }

    // Each new state snaps back to 0 and replays the intro. The duration comes from curveTotalMs
    // of the point count, so more points give a longer animation.
    LaunchedEffect(state, reducedMotion) {
        if (reducedMotion) {
            progress.snapTo(1f)
        } else {
            progress.snapTo(0f)
            progress.animateTo(1f, AppMotion.linearClock(AppMotion.curveTotalMs(state.points.size)))
        }
    }

    Box(Modifier.fillMaxWidth()) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(268.dp)
                .padding(top = 20.dp)
                .testTag("screen_stats_growth_chart"),
        ) {
            // progress.value is read inside the draw block, so every animation frame redraws the
            // canvas.
            val t = progress.value
            if (t < 1f) {
                drawGrowthIntro(state, t, measurer, p, nowLabel, axisStyle, latestStyle, introCache)
                return@Canvas
            }
            // The left margin leaves room for y-axis labels and the bottom margin for x tick
            // labels.
            val left = 30.dp.toPx()
            val right = size.width - 10.dp.toPx()
            val top = 10.dp.toPx()
            val bottom = size.height - 22.dp.toPx()
            // Clamping to 1px keeps the scale positive on very small canvases.
            val w = (right - left).coerceAtLeast(1f)
            val h = (bottom - top).coerceAtLeast(1f)

            val ySamples = state.points.map { it.value } +
                state.bands.flatMap { it.ys }
            var yMin = ySamples.minOrNull() ?: 0.0
            var yMax = ySamples.maxOrNull() ?: 1.0
            // A flat range is widened by 1 on each side. For example, all values 5.0 give 4..6,
            // and the 8% pad below then makes it 3.84..6.16. No samples gives 0..1, which pads to
            // -0.08..1.08.
            if (abs(yMax - yMin) < 1e-6) { yMin -= 1.0; yMax += 1.0 }
            val pad = (yMax - yMin) * 0.08
            yMin -= pad
            yMax += pad

            val xMin = state.xAxis.xMin
            val xMax = state.xAxis.xMax
            // These checks throw inside the draw pass, so the caller must supply an x range with
            // xMax > xMin and at least one tick.
            if (xMax <= xMin) error("成长曲线横轴 degenerate: $xMin .. $xMax")
            if (state.xAxis.ticks.isEmpty()) error("成长曲线横轴无刻度")

            // Maps x linearly across the plot width. For example, the midpoint of xMin..xMax lands
            // at left + w/2.
            fun xPx(x: Double) = left + ((x - xMin) / (xMax - xMin)).toFloat() * w

            // Subtracts from bottom because canvas y grows downward, so larger values are drawn
            // higher.
            fun yPx(y: Double) = bottom - ((y - yMin) / (yMax - yMin)).toFloat() * h

            // 最浅刻度：y 轴 3 档（低/中/高）
            listOf(yMin, (yMin + yMax) / 2, yMax).forEach { v ->
                drawLine(p.line, Offset(left, yPx(v)), Offset(right, yPx(v)), strokeWidth = 1.dp.toPx())
                // Each label is right-aligned 6dp left of the plot and vertically centred on its
                // grid line. Here t shadows the progress value.
                val t = measurer.measure(formatAxis(v, state.metric), axisStyle)
                drawText(t, topLeft = Offset(left - 6.dp.toPx() - t.size.width, yPx(v) - t.size.height / 2f))
            }

            // 浅色区域 ±1 SD 条带
            val inner1 = state.bands.firstOrNull { it.level == 1 }
            // The fill is drawn only when both the +1 and -1 bands exist.
            val inner1Lo = state.bands.firstOrNull { it.level == -1 }
            if (inner1 != null && inner1Lo != null) {
                val band = Path()
                // Traces the upper band forward, then the lower band in reverse, so the closed
                // path outlines the area between them. Each band's ys must be at least as long as
                // its xs.
                inner1.xs.forEachIndexed { i, x ->
                    val px = xPx(x); val py = yPx(inner1.ys[i])
                    if (i == 0) band.moveTo(px, py) else band.lineTo(px, py)
                }
                for (i in inner1Lo.xs.indices.reversed()) {
                    band.lineTo(xPx(inner1Lo.xs[i]), yPx(inner1Lo.ys[i]))
                }
                band.close()
                drawPath(band, p.sage.copy(alpha = 0.35f))
            }

            // SD 参考线：0(实线 1.6) / ±2(虚线) / ±3(点线)
            state.bands.forEach { b ->
                if (b.xs.size >= 2) {
                    // Builds an open polyline for one band. It is used only for bands with two or
                    // more x samples.
                    val cp = { band: SdBand ->
                        Path().apply {
                            band.xs.forEachIndexed { i, x ->
                                val px = xPx(x); val py = yPx(band.ys[i])
                                if (i == 0) moveTo(px, py) else lineTo(px, py)
                            }
                        }
                    }
                    // abs makes +2 and -2 (and +3 and -3) share a style. Levels ±1 get no stroke,
                    // only the fill above, and any other level is skipped.
                    when (abs(b.level)) {
                        0 -> drawPath(
                            cp(b), p.ink.copy(alpha = 0.8f),
                            style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                        2 -> drawPath(
                            cp(b), p.ink3,
                            style = Stroke(width = 1.3f.dp.toPx(), cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))),
                        )
                        3 -> drawPath(
                            cp(b), p.ink3,
                            style = Stroke(width = 1.3f.dp.toPx(), cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5f.dp.toPx(), 4.dp.toPx()))),
                        )
                    }
                }
            }

            // 用户数据线
            if (state.points.size >= 2) {
                // The line needs at least two points, but a single point still gets its dot below.
                val path = Path()
                val first = state.points.first()
                path.moveTo(xPx(first.ageMonths), yPx(first.value))
                state.points.drop(1).forEach {
                    path.lineTo(xPx(it.ageMonths), yPx(it.value))
                }
                drawPath(
                    path, p.coral,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            // 数据点（最新点略大）
            state.points.forEachIndexed { i, pt ->
                val r = if (i == state.points.lastIndex) 5.5f.dp.toPx() else 4.dp.toPx()
                val o = Offset(xPx(pt.ageMonths), yPx(pt.value))
                // A background-coloured disc 1.6dp wider is drawn first, leaving a gap ring
                // between the dot and the lines under it.
                drawCircle(p.bg, radius = r + 1.6f.dp.toPx(), center = o)
                drawCircle(p.coral, radius = r, center = o)
            }

            // x 轴刻度
            state.xAxis.ticks.forEach { tk ->
                val t = measurer.measure(tk.label, axisStyle)
                // Each tick label is centred on its x position, 4dp below the plot bottom.
                drawText(t, topLeft = Offset(xPx(tk.ageMonths) - t.size.width / 2f, bottom + 4.dp.toPx()))
            }

            // 最新数据点的手绘箭头与标签
            state.points.lastOrNull()?.let { latest ->
                val cx = xPx(latest.ageMonths)
                val cy = yPx(latest.value)
                val label = measurer.measure(nowLabel, latestStyle)
                val ah = 16.dp.toPx()
                val aw = 26.dp.toPx()
                // The label goes to the left of the point only when there is room past the left
                // margin for its width plus 36dp. Otherwise it goes to the right.
                val onLeft = cx > left + label.size.width + 36.dp.toPx()
                // Both branches clamp so the label stays inside the canvas width.
                val lx = if (onLeft) (cx - 8.dp.toPx() - label.size.width).coerceAtLeast(0f)
                         else (cx + 8.dp.toPx()).coerceAtMost(size.width - label.size.width)
                // Placed 34dp above the point, but never above the canvas top.
                val ly = (cy - 34.dp.toPx() - label.size.height).coerceAtLeast(0f)
                // Tilts the label -4° about its own centre, so its clamped position is unchanged.
                rotate(-4f, pivot = Offset(lx + label.size.width / 2f, ly + label.size.height / 2f)) {
                    drawText(label, topLeft = Offset(lx, ly))
                }
                val arrowPath = handArrowPath(Size(aw, ah))
                // 标签在右侧时箭头镜像翻转
                val ax = if (onLeft) cx - 28.dp.toPx() else cx + 2.dp.toPx()
                // Keeps the arrow's top at least one label height from the canvas top.
                val ay = (cy - 18.dp.toPx()).coerceAtLeast(label.size.height.toFloat())
                translate(ax, ay) {
                    val arrowStroke = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    if (onLeft) {
                        drawPath(arrowPath, p.coral, style = arrowStroke)
                    } else {
                        // Scaling by -1 about the centre of the 26×16dp box mirrors the arrow
                        // horizontally inside the same box, so the translate offset still applies.
                        withTransform({ scale(-1f, 1f, pivot = Offset(aw / 2f, ah / 2f)) }) {
                            drawPath(arrowPath, p.coral, style = arrowStroke)
                        }
                    }
                }
            }
        }
    }
}
