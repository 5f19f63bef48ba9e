/*
 * Renders the jaundice statistics card: a header with the unit and axis mode, a summary of the
 * latest reading, a plotted line of readings, and footnotes. JaundiceChartCard lays out the text
 * and hands drawing to JaundicePlot. JaundicePlot builds y ticks from yMax and the unit, and x
 * ticks from xMax and byHours, then maps each point to pixels with xPx and yPx, which scale
 * linearly from zero to the chart maximum. Helpers use check and error, so several chart shapes
 * throw during composition instead of drawing: a negative or oversized latest age, no latest
 * sites, an unknown unit, or a yMax that is not on the tick grid.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.JaundiceChart
import com.cyvador.bubbook.data.traces.JaundiceUnits
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.RecordMarkKind
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.jaundiceSiteLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.math.roundToInt

@Composable
fun JaundiceChartCard(chart: JaundiceChart, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("screen_stats_jaundice"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RecordMark(RecordMarkKind.Jaundice, 24.dp)
            Text(
                text = stringResource(R.string.stats_jaundice_title),
                color = palette.ink,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                lineHeight = 18.sp,
                maxLines = 1,
            )
            Text(
                text = chart.unit,
                color = palette.ink2,
                fontSize = 13.5.sp,
                lineHeight = 13.5.sp,
                maxLines = 1,
            )
            // The weighted spacer takes the free width, so the aside text sits at the right edge
            // of the header.
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(
                    if (chart.byHours) R.string.stats_jaundice_aside_hours
                    else R.string.stats_jaundice_aside_days,
                ),
                color = palette.ink2,
                fontSize = 13.5.sp,
                lineHeight = 13.5.sp,
                maxLines = 1,
            )
        }
        // 主读数：最近一次的年龄 + 各部位。
        Text(
            text = stringResource(
                R.string.stats_jaundice_latest,
                latestAgeText(chart, copy),
                latestSitesText(chart, copy),
            ),
            modifier = Modifier.padding(top = 6.dp),
            color = palette.ink,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        JaundicePlot(chart)
        // The footnote for readings in another unit appears only when otherUnit is set, and it
        // shows otherCount beside that unit.
        if (chart.otherUnit != null) {
            Text(
                text = stringResource(
                    R.string.stats_jaundice_other,
                    chart.otherCount,
                    chart.otherUnit,
                ),
                modifier = Modifier.padding(top = 6.dp),
                color = palette.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        Text(
            text = stringResource(R.string.stats_jaundice_note),
            modifier = Modifier.padding(top = 4.dp),
            color = palette.ink3,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
        )
    }
}

@Composable
private fun JaundicePlot(chart: JaundiceChart) {
    val palette = LocalAppPalette.current
    // Both tick lists are computed once, and the label column and the Canvas share them, so the
    // gridlines and labels come from the same values.
    val yTicks = jaundiceYTicks(chart.yMax, chart.unit)
    val xTicks = jaundiceXTicks(chart.xMax, chart.byHours)
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth().height(132.dp)) {
            Column(
                modifier = Modifier.width(40.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                // The list is reversed because SpaceBetween lays labels out from the top, and the
                // largest tick belongs at the top.
                for (tick in yTicks.asReversed()) {
                    Text(
                        text = formatTick(tick.toDouble()),
                        color = palette.ink3,
                        fontSize = 11.sp,
                        lineHeight = 11.sp,
                        maxLines = 1,
                    )
                }
            }
            Canvas(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 6.dp)
                    .testTag("screen_stats_jaundice_plot"),
            ) {
                // These insets leave room at yMax and at zero for the 4dp dot radius drawn below.
                val topPadding = 6.dp.toPx()
                val bottomPadding = 4.dp.toPx()
                val baseY = size.height - bottomPadding
                // Both sizes are kept at least 1px so the division-based mapping stays within a
                // positive box when the canvas is tiny.
                val plotWidth = size.width.coerceAtLeast(1f)
                val plotHeight = (baseY - topPadding).coerceAtLeast(1f)
                for (tick in yTicks) {
                    val y = yPx(baseY, chart, plotHeight, tick.toDouble())
                    drawLine(
                        color = palette.line,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                // A path needs two points. A single reading is shown only by its dot from the loop
                // below.
                if (chart.points.size >= 2) {
                    val path = Path()
                    chart.points.forEachIndexed { index, point ->
                        val x = xPx(chart, plotWidth, point.x)
                        val y = yPx(baseY, chart, plotHeight, point.y)
                        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(
                        path = path,
                        color = palette.mustard,
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
                // Each dot is drawn after the path so it sits on top: first a filled mustard
                // circle, then an ink outline 1dp wide at the same radius.
                for (point in chart.points) {
                    val x = xPx(chart, plotWidth, point.x)
                    val y = yPx(baseY, chart, plotHeight, point.y)
                    drawCircle(
                        color = palette.mustard,
                        radius = 4.dp.toPx(),
                        center = Offset(x, y),
                    )
                    drawCircle(
                        color = palette.ink,
                        radius = 4.dp.toPx(),
                        center = Offset(x, y),
                        style = Stroke(width = 1.dp.toPx()),
                    )
                }
            }
        }
        // The 46dp start matches the 40dp label column plus the Canvas's 6dp start padding, so
        // fraction 0 lines up with the plot's left edge.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(start = 46.dp).height(16.dp)) {
            xTicks.forEachIndexed { index, tick ->
                Text(
                    text = formatTick(tick),
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = tickLabelX(maxWidth, (tick / chart.xMax).toFloat(), index, xTicks.lastIndex)),
                    color = palette.ink3,
                    fontSize = 11.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The value is scaled against xMax with no clamping. For example, with xMax 96, value 48 and width
 * 300, the result is 150.
 */
private fun xPx(chart: JaundiceChart, width: Float, value: Double): Float =
    ((value / chart.xMax).toFloat() * width)

/**
 * Screen y grows downward, so the scaled height is subtracted from the baseline. For example, with
 * baseY 120, plotHeight 110, yMax 20 and value 10, the result is 65.
 */
private fun yPx(baseY: Float, chart: JaundiceChart, plotHeight: Float, value: Double): Float =
    baseY - (value / chart.yMax).toFloat() * plotHeight

/**
 * In hours mode the age is truncated to whole hours. In days mode it becomes a day number counted
 * from 1, so ages 0–23 give day 1 and 30 gives day 2. Both checks keep toInt in range.
 */
private fun latestAgeText(chart: JaundiceChart, copy: UiCopy): String {
    val age = chart.latestAgeHours
    check(age >= 0) { "黄疸年龄为负" }
    check(age <= Int.MAX_VALUE) { "黄疸年龄超出读数" }
    return if (chart.byHours) {
        copy(R.string.stats_jaundice_age_hours, age.toInt())
    } else {
        copy(R.string.stats_jaundice_age_days, age.toInt() / 24 + 1)
    }
}

/**
 * Sites are joined with " · ", and each value uses the decimal count that JaundiceUnits gives for
 * the chart unit. An empty list throws instead of producing a blank reading.
 */
private fun latestSitesText(chart: JaundiceChart, copy: UiCopy): String {
    check(chart.latestSites.isNotEmpty()) { "黄疸最近一次没有部位" }
    return chart.latestSites.joinToString(" · ") { site ->
        val value = formatDecimal(site.value, JaundiceUnits.decimals(chart.unit))
        "${jaundiceSiteLabel(site.name, copy)} $value"
    }
}

/**
 * A value within 1e-6 of its truncated integer prints as a whole number. Anything else gets one
 * decimal, so a midpoint of 12.5 prints as "12.5".
 */
private fun formatTick(value: Double): String {
    val whole = value.toInt()
    return if (kotlin.math.abs(value - whole) < 0.000001) {
        whole.toString()
    } else {
        formatDecimal(value, 1)
    }
}

/** 0 起，一格一条；超过四格只取 0、中点和顶。 */
fun jaundiceYTicks(yMax: Double, unit: String): List<Double> {
    // Each known unit has a fixed grid step. Any other unit string throws.
    val step = when (unit) {
        "mg/dL" -> 5.0
        "μmol/L" -> 50.0
        else -> error("未知黄疸单位: $unit")
    }
    // The small tolerance lets a yMax of exactly one step pass despite floating-point error.
    check(yMax + 0.000001 >= step) { "黄疸纵轴短于一格: $yMax" }
    // yMax must be a whole number of steps. For mg/dL, 20 gives 4 rows and ticks 0, 5, 10, 15, 20.
    // A value of 25 gives 5 rows and ticks 0, 12.5, 25. A value of 22 fails the check below.
    val rows = (yMax / step).roundToInt()
    check(kotlin.math.abs(rows * step - yMax) <= 0.000001) { "黄疸纵轴没有落在刻度上: $yMax" }
    if (rows <= 4) return (0..rows).map { it * step }
    return listOf(0.0, yMax / 2.0, yMax)
}

/** 0 起到末次，步长从一日（或 24 小时）起，超过五格就翻倍；末个刻度总是 xMax。 */
fun jaundiceXTicks(xMax: Double, byHours: Boolean): List<Double> {
    // With xMax positive, the result always holds at least the 0 tick and the xMax tick.
    check(xMax > 0) { "黄疸横轴没有长度" }
    var step = if (byHours) 24.0 else 1.0
    // The step doubles until there are at most five intervals. For example, with hours and xMax
    // 200, the step goes from 24 to 48, giving ticks 0, 48, 96, 144, 192 and then 200.
    while (xMax / step > 5) step *= 2.0
    val ticks = mutableListOf<Double>()
    var tick = 0.0
    // The tolerance stops a tick equal to xMax from being added here as well as below. For
    // example, days mode with xMax 4 yields 0, 1, 2, 3, 4.
    while (tick < xMax - 0.000001) {
        ticks += tick
        tick += step
    }
    ticks += xMax
    return ticks
}

/**
 * The first label starts at its point, the last is shifted 14dp left, and the others 7dp left to
 * roughly center them. The result is clamped to [0, width − 10dp]. For example, width 300dp at
 * fraction 0.5 for a middle tick gives 143dp.
 */
private fun tickLabelX(width: Dp, fraction: Float, index: Int, lastIndex: Int): Dp {
    val centered = width * fraction
    val x = when (index) {
        0 -> centered
        lastIndex -> centered - 14.dp
        else -> centered - 7.dp
    }
    val right = (width - 10.dp).coerceAtLeast(0.dp)
    return x.coerceIn(0.dp, right)
}
