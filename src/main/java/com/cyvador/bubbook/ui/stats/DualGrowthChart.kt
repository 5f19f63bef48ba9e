/*
 * Draws a dual-axis growth chart on a Compose canvas, with weight on a left value axis and height
 * on a right value axis sharing one age-in-months horizontal axis. drawDualGrowth is the only
 * entry point: it derives the plot rectangle from the metric insets, then paints layers in a fixed
 * order, so later layers cover earlier ones: grid, axis lines, axis labels, horizontal tick
 * labels, reference bands, watermarks, measured lines and dots, and finally the end-value pills.
 * xPx is shared by both series, while yPx maps each series through its own scale domain. The ref
 * progress fades the bands and watermarks, and the me progress sweeps the measured lines in from
 * the left by clipping.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.scrapNumFont
import kotlin.math.absoluteValue

// 双纵轴增长曲线（Canvas 绘制）：体重纵轴在左、身高纵轴在右，共用横轴（月龄）。

private fun heightColors(palette: AppPalette) = DualSeriesColors(
    band = palette.bottle.copy(alpha = if (palette.night) 0.24f else 0.28f),
    median = if (palette.night) palette.bottle.copy(alpha = 0.65f) else palette.bottleTint.copy(alpha = 0.55f),
    tint = palette.bottleTint,
    dot = if (palette.night) palette.bottle else palette.bath,
)

/**
 * Mirrors heightColors with the growth tones; in day mode the band alpha is 0.30 here against 0.28
 * for height.
 */
private fun weightColors(palette: AppPalette) = DualSeriesColors(
    band = palette.growth.copy(alpha = if (palette.night) 0.24f else 0.30f),
    median = if (palette.night) palette.growth.copy(alpha = 0.65f) else palette.growthTint.copy(alpha = 0.55f),
    tint = palette.growthTint,
    dot = if (palette.night) palette.growth else palette.ok,
)

/**
 * Linear and unclamped mapping, so ages outside xMin..xMax land outside the plot; with left 20,
 * xMin 0, xMax 24, plotWidth 300 and age 12 it gives 20 + 0.5 * 300 = 170.
 */
private fun xPx(left: Float, xMin: Double, xMax: Double, plotWidth: Float, ageMonths: Double): Float =
    left + ((ageMonths - xMin) / (xMax - xMin)).toFloat() * plotWidth

/**
 * 绘制双轴成长图。
 * @param m 留白、线宽、点半径与字号，几何由 [dual] 的 scale 驱动。
 * @param ref 0→1 参考带（SdBand）与水印的透明度进度；≤0 时不画。
 * @param me 0→1 实测线横向展开进度；≤0 不画，<1 时按进度裁剪且不画末点数值标签。
 * @param birthTick 非空时，ageMonths≈0（容差 0.01 月）的横轴刻度用它代替刻度标签。
 */
fun DrawScope.drawDualGrowth(
    dual: DualGrowthChartState,
    measurer: TextMeasurer,
    p: AppPalette,
    m: DualChartMetrics,
    heightName: String,
    weightName: String,
    birthTick: String? = null,
    ref: Float = 1f,
    me: Float = 1f,
) {
    // Throws IllegalStateException for any other chart kind, so callers must route only Plot
    // states here.
    check(dual.kind == ChartKind.Plot) { "错层图只画 Plot: ${dual.kind}" }
    val xMin = dual.xAxis.xMin
    val xMax = dual.xAxis.xMax
    // Needed because xPx divides by xMax - xMin; an empty or inverted range would produce
    // infinities or a mirrored axis.
    check(xMax > xMin) { "错层图横轴非法: $xMin .. $xMax" }

    val left = m.sideInset.toPx()
    val right = size.width - m.sideInset.toPx()
    val top = m.topInset.toPx()
    val bottom = size.height - m.bottomInset.toPx()
    // The 1px floor keeps the mappings finite and non-inverted when the insets are larger than the
    // canvas.
    val plotWidth = (right - left).coerceAtLeast(1f)
    val plotHeight = (bottom - top).coerceAtLeast(1f)
    val hc = heightColors(p)
    val wc = weightColors(p)
    val gridStroke = 0.7.dp.toPx()

    // 水平网格（四等分）
    for (i in 0..3) {
        // Only i = 0..3 is drawn, because the bottom edge gets the thicker baseline below; with
        // plotHeight 200, lines fall at top, top+50, top+100 and top+150.
        val y = top + i * plotHeight / 4f
        drawLine(p.line, Offset(left, y), Offset(right, y), gridStroke)
    }
    // 横轴刻度处的竖网格线
    for (tick in dual.xAxis.ticks) {
        val x = xPx(left, xMin, xMax, plotWidth, tick.ageMonths)
        drawLine(p.line, Offset(x, top), Offset(x, bottom), gridStroke)
    }

    // 横轴基线 + 两侧纵轴线（取各自曲线色，略淡）
    val axisStroke = 1.1.dp.toPx()
    drawLine(p.line, Offset(left, bottom), Offset(right, bottom), axisStroke) // 横轴基线
    // Each axis line is drawn only when its series exists, so a chart with only height has no left
    // axis line.
    dual.weight?.let { drawLine(wc.tint.copy(alpha = 0.75f), Offset(left, top), Offset(left, bottom), 1.2.dp.toPx()) }
    dual.height?.let { drawLine(hc.tint.copy(alpha = 0.75f), Offset(right, top), Offset(right, bottom), 1.2.dp.toPx()) }

    // 两侧纵轴刻度与单位
    dual.weight?.let { drawAxis(m, measurer, left, right, bottom, plotHeight, it, wc.tint, onLeft = true) }
    dual.height?.let { drawAxis(m, measurer, left, right, bottom, plotHeight, it, hc.tint, onLeft = false) }

    // 横轴
    val axisTick = TextStyle(color = p.ink3, fontSize = m.xLabelSize)
    for (tick in dual.xAxis.ticks) {
        // 出生刻度（ageMonths≈0）用 birthTick 显示
        val text = if (birthTick != null && tick.ageMonths.absoluteValue < 0.01) birthTick else tick.label
        val layout = measurer.measure(text, axisTick)
        // Centres the label on its tick and keeps it inside the canvas; the upper bound is floored
        // at 0 so coerceIn never gets min > max when the label is wider than the canvas.
        val x = (xPx(left, xMin, xMax, plotWidth, tick.ageMonths) - layout.size.width / 2f).coerceIn(
            0f,
            (size.width - layout.size.width).coerceAtLeast(0f),
        )
        drawText(layout, topLeft = Offset(x, bottom + 3.dp.toPx()))
    }

    // SdBand 参考带（淡 tint 填充 + 虚线中位）
    dual.height?.let { drawReference(ref, left, xMin, xMax, plotWidth, bottom, plotHeight, it, hc) }
    dual.weight?.let { drawReference(ref, left, xMin, xMax, plotWidth, bottom, plotHeight, it, wc) }

    // 水印：身高名贴左上、体重名贴右下，透明度随 ref
    val watermark = TextStyle(fontSize = m.watermarkSize, fontWeight = FontWeight.ExtraBold)
    // Watermark alpha is ref * 0.7, so at ref 0.5 the names appear at alpha 0.35.
    if (ref > 0f) {
        dual.height?.let { drawText(measurer.measure(heightName, watermark.copy(color = hc.tint.copy(alpha = ref * 0.7f))), topLeft = Offset(left + 10.dp.toPx(), top + 6.dp.toPx())) }
        dual.weight?.let {
            val layout = measurer.measure(weightName, watermark.copy(color = wc.tint.copy(alpha = ref * 0.7f)))
            drawText(layout, topLeft = Offset(right - 10.dp.toPx() - layout.size.width, bottom - 6.dp.toPx() - layout.size.height))
        }
    }

    // 实测线 + 点（me 控制横向展开） + 末点数值标签
    if (me <= 0f) return

    val last = m.lastDotRadius.toPx()
    // The clip edge runs two last-dot radii past the swept width so a dot at the sweep front is
    // not cut in half; with left 20, plotWidth 300, me 0.5 and radius 4 it is 20 + 150 + 8 = 178.
    val gridRight = left + plotWidth * me + 2 * last
    // 展开未完成：按进度横向裁剪实测线与点，保存并恢复画布状态与 drawContext.size；此时不画末点数值标签
    if (me < 1f) {
        // The size is kept so it can be put back together with the canvas state after clipping.
        val sz = drawContext.size
        drawContext.canvas.save()
        try {
            // The clip is applied through the transform between save and restore, and restore runs
            // in finally, so it cannot leak into later drawing even if a draw call throws.
            drawContext.transform.clipRect(0f, 0f, gridRight, size.height, ClipOp.Intersect)
            dual.height?.let { drawMeasured(m, left, xMin, xMax, plotWidth, bottom, plotHeight, last, p, it, hc) }
            dual.weight?.let { drawMeasured(m, left, xMin, xMax, plotWidth, bottom, plotHeight, last, p, it, wc) }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = sz
        }
        // Leaving here skips the value pills, so they appear only once the sweep is complete.
        return
    } else {
        dual.height?.let { drawMeasured(m, left, xMin, xMax, plotWidth, bottom, plotHeight, last, p, it, hc) }
        dual.weight?.let { drawMeasured(m, left, xMin, xMax, plotWidth, bottom, plotHeight, last, p, it, wc) }
    }
    // Height prefers a label above its last point and weight prefers one below, which tends to
    // keep the two pills apart when the series end near each other.
    dual.height?.let { drawValuePill(m, measurer, top, bottom, left, right, last, p, xMin, xMax, plotWidth, plotHeight, it, hc, preferAbove = true) }
    dual.weight?.let { drawValuePill(m, measurer, top, bottom, left, right, last, p, xMin, xMax, plotWidth, plotHeight, it, wc, preferAbove = false) }
}

/** 值→像素（按 scale 域线性映射，不钳）。 */
private fun yPx(bottom: Float, plotHeight: Float, series: DualGrowthSeries, value: Double): Float =
    bottom - ((value - series.scale.domainMin) / (series.scale.domainMax - series.scale.domainMin)).toFloat() * plotHeight

/**
 * 单侧纵轴：刻度短线 + 刻度数字（全为整数时不带小数）+ 顶部单位。
 * onLeft 时画在 left 外侧，否则画在 right 外侧。
 */
private fun DrawScope.drawAxis(
    metrics: DualChartMetrics, measurer: TextMeasurer,
    left: Float, right: Float, bottom: Float, plotHeight: Float,
    series: DualGrowthSeries, color: Color, onLeft: Boolean,
) {
    // The tick labels use the series colour and the numeric font, so each axis reads as belonging
    // to its curve.
    val tickStyle = TextStyle(color = color, fontSize = metrics.tickSize, fontWeight = FontWeight.SemiBold, fontFamily = scrapNumFont)
    // 轴单位（身高 cm/体重 kg）：与数字同色略淡
    val unitStyle = TextStyle(color = color.copy(alpha = 0.85f), fontSize = metrics.unitSize)
    val ticks = series.scale.ticks
    // Uses a 1e-9 tolerance, so ticks 2, 4, 6 print as integers, while a single 2.5 among them
    // makes every label use one decimal.
    val intTicks = ticks.all { (it - kotlin.math.round(it)).absoluteValue < 1e-9 }
    val dec = if (intTicks) 0 else 1
    val tickLen = 3.dp.toPx()
    val gap = 4.dp.toPx()
    // Tracks the smallest label top, which is the highest label on screen, so the unit can sit
    // above it.
    var maxTickTop = Float.MAX_VALUE
    for (v in ticks) {
        val y = yPx(bottom, plotHeight, series, v)
        val x = if (onLeft) left else right
        // 刻度短线朝绘图区外侧
        val x0 = if (onLeft) x - tickLen else x
        val x1 = if (onLeft) x else x + tickLen
        drawLine(color, Offset(x0, y), Offset(x1, y), 1.dp.toPx())
        val layout = measurer.measure(formatDecimal(v, dec), tickStyle)
        // 刻度数字在轴外侧：左轴钳 ≥0，右轴钳在画布右缘内
        val tx = if (onLeft) (left - gap - layout.size.width).coerceAtLeast(0f) else (right + gap).coerceAtMost(size.width - layout.size.width)
        val ty = y - layout.size.height / 2f
        drawText(layout, topLeft = Offset(tx, ty))
        maxTickTop = minOf(maxTickTop, ty)
    }
    // The sentinel is still present only when the tick list was empty.
    if (maxTickTop == Float.MAX_VALUE) return // 无刻度不画轴单位
    // 单位置于最高刻度数字之上，横向与刻度数字同侧
    val unit = measurer.measure(series.scale.unit, unitStyle)
    val ux = if (onLeft) (left - gap - unit.size.width).coerceAtLeast(0f) else (right + gap).coerceAtMost(size.width - unit.size.width)
    // The unit is clamped at the canvas top, so it may overlap the top label when there is no
    // headroom.
    val uy = (maxTickTop - unit.size.height).coerceAtLeast(0f)
    drawText(unit, topLeft = Offset(ux, uy))
}

/** 折线（月龄, 值 按 scale 映射）→ Path。 */
private fun linePath(
    left: Float, xMin: Double, xMax: Double, plotWidth: Float, bottom: Float, plotHeight: Float,
    points: List<Pair<Double, Double>>, series: DualGrowthSeries,
): Path {
    // An empty list yields an empty Path, and a single point yields only a moveTo, which draws
    // nothing.
    val p = Path()
    points.forEachIndexed { i, (age, v) ->
        val x = xPx(left, xMin, xMax, plotWidth, age)
        val y = yPx(bottom, plotHeight, series, v)
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    return p
}

// 少于 2 点视为无带
private fun SdBand?.points(): List<Pair<Double, Double>>? =
    if (this == null || xs.size < 2) null else xs.zip(ys)

// SdBand 参考带：上下界围成填充 + 虚线中位线，透明度 = ref
private fun DrawScope.drawReference(
    ref: Float, left: Float, xMin: Double, xMax: Double, plotWidth: Float,
    bottom: Float, plotHeight: Float, series: DualGrowthSeries, colors: DualSeriesColors,
) {
    // Skips work entirely while the reference layer is invisible.
    if (ref <= 0f) return
    val upperPts = series.bandUpper.points()
    val lowerPts = series.bandLower.points()
    // The fill requires both bounds; a missing or one-point bound leaves only the median, if any.
    if (upperPts != null && lowerPts != null) {
        val fill = linePath(left, xMin, xMax, plotWidth, bottom, plotHeight, upperPts, series)
        // Appending the lower bound in reverse walks back along the band, so the polygon closes
        // without crossing itself; for example, upper ages 0, 6, 12 are followed by lower ages 12,
        // 6, 0.
        lowerPts.asReversed().forEach { (age, v) ->
            fill.lineTo(xPx(left, xMin, xMax, plotWidth, age), yPx(bottom, plotHeight, series, v))
        }
        fill.close()
        // The alpha argument multiplies the colour's own alpha, so a 0.28 band at ref 0.5 paints
        // at about 0.14.
        drawPath(fill, colors.band, alpha = ref)
    }
    // The median is drawn independently of the bounds, so it can appear even when no fill was
    // drawn.
    series.bandMedian.points()?.let { pts ->
        drawPath(
            linePath(left, xMin, xMax, plotWidth, bottom, plotHeight, pts, series),
            colors.median,
            alpha = ref,
            style = Stroke(
                width = 1.dp.toPx(), cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.5.dp.toPx())),
            ),
        )
    }
}

// 实测折线（≥2 点）+ 数据点：末点用 lastDotRadius 与 tint，其余用 dotRadius 与 dot 色
private fun DrawScope.drawMeasured(
    metrics: DualChartMetrics, left: Float, xMin: Double, xMax: Double, plotWidth: Float,
    bottom: Float, plotHeight: Float, last: Float, palette: AppPalette,
    series: DualGrowthSeries, colors: DualSeriesColors,
) {
    // A single measurement gets only its dot, because a path needs at least two points.
    if (series.points.size >= 2) {
        val p = Path()
        series.points.forEachIndexed { i, pt ->
            val x = xPx(left, xMin, xMax, plotWidth, pt.ageMonths)
            val y = yPx(bottom, plotHeight, series, pt.value)
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        drawPath(p, colors.tint, style = Stroke(width = metrics.curveWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    val ring = 1.4.dp.toPx()
    // The dots are drawn after the line, so each dot covers the line joint beneath it.
    series.points.forEachIndexed { i, pt ->
        val r = if (i == series.points.lastIndex) last else metrics.dotRadius.toPx()
        val cx = xPx(left, xMin, xMax, plotWidth, pt.ageMonths)
        val cy = yPx(bottom, plotHeight, series, pt.value)
        val c = Offset(cx, cy)
        // The surface-coloured circle is 1.4dp wider than the dot and separates it from the line
        // and the band underneath.
        drawCircle(palette.surface, r + ring, c) // surface 色底圈托底
        drawCircle(if (i == series.points.lastIndex) colors.tint else colors.dot, r, c)
    }
}

/**
 * 末点数值标签：半透明 surface 圆角底 + 数值。
 * preferAbove 时优先放在点上方，放不下则放下方；否则优先放下方，放不下则放上方；最后钳在绘图区内。
 */
private fun DrawScope.drawValuePill(
    metrics: DualChartMetrics, measurer: TextMeasurer,
    top: Float, bottom: Float, left: Float, right: Float, last: Float,
    palette: AppPalette, xMin: Double, xMax: Double, plotWidth: Float, plotHeight: Float,
    series: DualGrowthSeries, colors: DualSeriesColors, preferAbove: Boolean,
) {
    // A series with no measurements gets no pill.
    val pt = series.points.lastOrNull() ?: return
    // Weight is shown with two decimals and height with one.
    val dec = if (series.metric == GrowthMetric.Weight) 2 else 1
    val style = TextStyle(color = colors.tint, fontSize = metrics.valueSize, fontWeight = FontWeight.Bold, fontFamily = scrapNumFont)
    val layout = measurer.measure(formatDecimal(pt.value, dec), style)
    val padX = 3.dp.toPx()
    val padY = 1.dp.toPx()
    val w = layout.size.width + 2 * padX
    val h = layout.size.height + 2 * padY
    val cx = xPx(left, xMin, xMax, plotWidth, pt.ageMonths)
    val cy = yPx(bottom, plotHeight, series, pt.value)
    val gap = last + 3.dp.toPx() // 点外缘与标签的间距
    val aboveY = cy - gap - h
    val belowY = cy + gap
    // Example: with preferAbove, cy 30, top 20, gap 7 and h 16, aboveY is 7, which is less than
    // 20, so the pill moves below to y 37; the final clamp keeps it within top..bottom-h.
    val y = when {
        preferAbove && aboveY >= top -> aboveY
        !preferAbove && belowY + h <= bottom -> belowY
        preferAbove -> belowY // 上方放不下：转放下方
        else -> aboveY        // 下方放不下：转放上方
    }.coerceIn(top, (bottom - h).coerceAtLeast(top))
    // 水平居中于点，钳在左右轴线内侧 2dp
    val minX = left + 2.dp.toPx()
    // The upper bound is floored at minX, so a pill wider than the plot pins to the left inset
    // instead of making coerceIn throw.
    val x = (cx - w / 2f).coerceIn(minX, (right - w - 2.dp.toPx()).coerceAtLeast(minX))
    drawRoundRect(
        color = palette.surface.copy(alpha = 0.9f),
        topLeft = Offset(x, y),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2f, h / 2f),
    )
    // The text is inset by the horizontal and vertical padding inside the rounded background.
    drawText(layout, topLeft = Offset(x + padX, y + padY))
}
