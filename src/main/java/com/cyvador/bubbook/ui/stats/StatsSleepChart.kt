/*
 * Draws the statistics sleep chart in Compose, either as one 24-hour band per day or as one column
 * per day sized by that day's sleep minutes. SleepChart picks the form. The band form keeps a
 * selected day (several rows) or a selected hour (a single row) in remembered state, and turns it
 * into a bold readout above an hour tick axis. The column form keeps a selected day, clears it
 * when a shared scrub tap reports a miss, and can wrap the columns in a scrub track that reports
 * its bounds back. Hour positions on bands are row offsets counted from the summary's row start
 * hour; sleepRowOffset converts to them, and sleepPaintSpans colours spans from them.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Wall-clock bounds of daytime: a span starting at or after 7 and before 19 counts as day, and
 * anything else counts as night.
 */
private const val SLEEP_DAY_START_HOUR = 7f
private const val SLEEP_NIGHT_START_HOUR = 19f

/**
 * Painted height of a sleep band; the band box is 1 dp taller, so the divider drawn at its bottom
 * edge never sits under paint.
 */
private val RowHeight = 13.dp
/** 作息行的最小行高。 */
private val RowPitch = 19.dp

/**
 * Width of the day label column; the tick axis is padded by the same width so its labels line up
 * over the bands.
 */
private val RowLabelWidth = 24.dp

/** 作息带上喂奶点的直径。 */
private val FeedDot = 7.dp

/**
 * 把一段睡眠钟点包装成一段涂色，并判断它是否算夜间。
 *
 * 白天/夜间看的是起点的**真钟点**（`(rowStartHour + startHour) % 24`）：7 点前或 19 点起算夜间。
 */
internal fun sleepPaintSpans(
    startHour: Float,
    endHour: Float,
    rowStartHour: Float = 0f,
): List<SleepPaint> {
    // startHour and endHour are offsets inside the row, not wall-clock hours; only rowStartHour
    // turns them into a clock time.
    check(endHour > startHour) { "睡眠钟点段结束不晚于开始: $startHour..$endHour" }
    check(startHour >= 0f && endHour <= 24f) { "睡眠钟点段超出 0–24: $startHour..$endHour" }
    check(rowStartHour in 0f..<24f) { "睡眠行起点越界: $rowStartHour" }
    // Example: a row starting at 18 with a span at offset 3 gives 21, which is night; the same row
    // with offset 14 gives 32 % 24 = 8, which is day.
    val mid = (rowStartHour + startHour) % 24f
    val isNight = mid < SLEEP_DAY_START_HOUR || mid >= SLEEP_NIGHT_START_HOUR
    // Always exactly one paint per span; the span is never split at 7 or 19, so a span crossing a
    // boundary keeps the colour of its start.
    return listOf(SleepPaint(startHour, endHour, isNight))
}

/**
 * 作息带上按钟点定位的标记：0 点一颗月亮、12 点一颗太阳，22 点再一颗月亮。
 *
 * 22 点与 0 点在行上相距不足 3 小时时，只留 0 点那颗月亮。
 */
fun sleepClockMarkOffsets(rowStartHour: Float): List<Pair<IllustrationKind, Float>> {
    // All three marks are row offsets, so they shift with the row start. Example: a row start of
    // 20 puts midnight at 4 and 22 at 2; the gap of 2 drops the second moon. A row start of 0 puts
    // them at 0 and 22, which are 22 apart, so both are drawn.
    val sleep = sleepRowOffset(0f, rowStartHour)
    val wake = sleepRowOffset(22f, rowStartHour)
    return buildList {
        add(IllustrationKind.Moon to sleep)
        add(IllustrationKind.Sun to sleepRowOffset(12f, rowStartHour))
        // 两颗月亮离得 ≥ 3h 才都画
        if (abs(wake - sleep) >= 3f) add(IllustrationKind.Moon to wake)
    }
}

/** 作息段颜色：夜间用靛蓝，白天用奶瓶插画的填充色。 */
private fun sleepPaintColor(p: AppPalette, isNight: Boolean): Color =
    if (isNight) p.indigo else illustrationFill(IllustrationKind.Bottle, p.night)

/**
 * 睡眠图：逐日作息行或逐日睡眠柱，由 [isColumnRange] 决定。
 *
 * [band] 只给柱图用，有就按它定柱图刻度。
 */
@Composable
fun SleepChart(
    summary: StatsSummary,
    state: ScrubTapState?,
    modifier: Modifier = Modifier,
    // 默认按天数定形态：超过 7 天画柱。
    isColumnRange: Boolean = summary.sleepDayBars.size > 7,
    band: StatsReferenceBand? = null,
) {
    // Only the column form receives the scrub state and the reference band; the row form uses
    // neither.
    if (!isColumnRange) SleepRows(summary, modifier)
    else SleepColumns(summary, state, modifier, band)
}

/**
 * Band form. With one day, a tap on the band picks an hour slot and the readout gives that hour's
 * feed counts. With several days, a tap on a row toggles that day and the readout summarises it.
 * Only one of the two selection states is ever set for a given list size.
 */
@Composable
private fun SleepRows(summary: StatsSummary, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    val dayBars = summary.sleepDayBars
    val single = dayBars.size == 1
    // 多天时选中的日子；区间变化时清空。
    val selected = remember(dayBars.firstOrNull()?.epochDay, dayBars.lastOrNull()?.epochDay) {
        mutableStateOf<Long?>(null)
    }
    // Keyed on the sole day's epoch, so the hour resets when that day changes; with several days
    // the key is null and this state is never written.
    val hour = remember(dayBars.singleOrNull()?.epochDay) { mutableStateOf<Int?>(null) }
    // The tap handler is installed once per day by pointerInput, so it reads the hour through this
    // updated state and compares against the current selection rather than a captured old one.
    val hourState = rememberUpdatedState(hour.value)
    val readout = if (single) {
        hour.value?.let { h ->
            val (wet, solid) = hourFeedCounts(dayBars.single().feeds, h)
            // The tapped slot is a row offset; it is turned back into a wall-clock hour for the
            // text.
            sleepHourReadout(rowOffsetWallHour(summary.sleepRowStartHour, h), wet, solid, copy)
        }
    } else {
        // The selection is keyed on the first and last day, so it resets when the range changes;
        // an epoch missing from the rows raises an error.
        selected.value?.let { epoch ->
            sleepRowReadout(dayBars.firstOrNull { it.epochDay == epoch }
                ?: error("选中的作息行不在这张图上"), copy)
        }
    }
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 6.dp).testTag("screen_stats_sleep_bars"),
    ) {
        if (readout != null) {
            Text(
                readout,
                color = palette.ink,
                fontSize = 15.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
                    .testTag("screen_stats_rhythm_readout"),
            )
        }
        SleepHourTicks(summary.sleepRowStartHour)
        for (bar in dayBars) {
            // Rows are never marked selected in single-day mode, so the label circle appears only
            // for a multi-day selection.
            val isSelected = !single && bar.epochDay == selected.value
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = RowPitch)
                    .testTag("screen_stats_sleep_day_bar_${bar.epochDay}")
                    .then(
                        if (single) Modifier
                        else Modifier.appClickable { selected.value = if (isSelected) null else bar.epochDay },
                    ),
            ) {
                Box(
                    Modifier.width(RowLabelWidth).heightIn(min = RowHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isSelected) {
                        Box(Modifier.size(18.dp).background(palette.markWash(), CircleShape))
                    }
                    Text(
                        bar.label,
                        color = if (bar.isToday) palette.ink else palette.ink3,
                        fontSize = 13.sp,
                        fontWeight = if (bar.isToday) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
                // 行下沿画一条分隔线；单日时点按选中钟点。
                BoxWithConstraints(
                    Modifier
                        .weight(1f)
                        .height(RowHeight + 1.dp)
                        .drawBehind {
                            drawLine(
                                color = palette.line,
                                start = Offset(0f, size.height),
                                end = Offset(size.width, size.height),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        .then(
                            if (single) {
                                // Keyed on the day, so the detector restarts only when the day
                                // changes, not when the hour does.
                                Modifier.pointerInput(bar.epochDay) {
                                    // The tap x maps to one of 24 slots: on a 240 px band, a tap
                                    // at x = 125 gives 12.5, truncated to hour 12. Tapping the
                                    // selected slot again clears it, and a zero width is ignored.
                                    detectTapGestures(onTap = { offset ->
                                        if (size.width <= 0) return@detectTapGestures
                                        val h = ((offset.x / size.width) * 24f).toInt().coerceIn(0, 23)
                                        hour.value = if (hourState.value == h) null else h
                                    })
                                }
                            } else Modifier,
                        ),
                ) {
                    val rowStart = summary.sleepRowStartHour
                    val selectedHour = if (single) hour.value else null
                    Canvas(Modifier.matchParentSize()) {
                        if (selectedHour != null) {
                            // The selected slot is a full-height column one twenty-fourth of the
                            // width, drawn first so sleep paint covers it.
                            drawRect(
                                color = palette.markWash(),
                                topLeft = Offset(selectedHour / 24f * size.width, 0f),
                                size = Size(size.width / 24f, size.height),
                            )
                        }
                        // Offsets scale linearly to the width: on 240 px, offsets 3 to 9 paint
                        // from x = 30 to x = 90. The height is RowHeight, leaving the extra dp for
                        // the divider.
                        bar.segments.forEach { span ->
                            sleepPaintSpans(span.startHour, span.endHour, rowStart).forEach { paint ->
                                drawRect(
                                    color = sleepPaintColor(palette, paint.night),
                                    topLeft = Offset(paint.startHour / 24f * size.width, 0f),
                                    size = Size(
                                        (paint.endHour - paint.startHour) / 24f * size.width,
                                        RowHeight.toPx(),
                                    ),
                                )
                            }
                        }
                    }
                    // Dots are centred on their hour by shifting half a dot left, so a feed at
                    // offset 0 pokes half a dot past the band's start.
                    bar.feeds.forEach { feed ->
                        FeedDotMark(
                            feed.breast,
                            Modifier.align(Alignment.CenterStart)
                                .offset(x = maxWidth * (feed.hour / 24f) - FeedDot / 2),
                        )
                    }
                }
            }
        }
        // The legend appears only when at least one row has a feed dot.
        if (dayBars.any { it.feeds.isNotEmpty() }) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FeedDotLegend(true, stringResource(R.string.stats_legend_breast))
                FeedDotLegend(false, stringResource(R.string.stats_legend_bottle))
            }
        }
    }
}

/** 作息行上方的钟点刻度，从 [rowStartHour] 起排。 */
@Composable
private fun SleepHourTicks(rowStartHour: Float) {
    val palette = LocalAppPalette.current
    val ticks = clockTickHours(rowStartHour)
    BoxWithConstraints(
        Modifier.fillMaxWidth().heightIn(min = 16.dp).padding(start = RowLabelWidth),
    ) {
        ticks.forEachIndexed { i, h ->
            val frac = i.toFloat() / (ticks.size - 1)
            Text(
                h.toString(),
                color = palette.ink3,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = tickLabelX(maxWidth, frac, i, ticks.lastIndex)),
            )
        }
    }
}

/** 横轴标签偏移：首刻对齐格左、末刻对齐格右、中段居中，并夹在轴宽之内。 */
private fun tickLabelX(width: Dp, frac: Float, index: Int, last: Int): Dp {
    // The first label is not shifted, middle labels shift 7 dp left and the last shifts 14 dp
    // left. The result is then clamped to 0..width − 10 dp. Example: with a width of 300 dp, the
    // middle tick at frac 0.5 lands at 143 dp and the last at 286 dp.
    val c = 7.dp
    return when (index) {
        0 -> frac * width
        last -> frac * width - c * 2
        else -> frac * width - c
    }.coerceIn(0.dp, (width - 10.dp).coerceAtLeast(0.dp))
}

/** 选中标记的底色：芥黄，夜间更淡。 */
private fun AppPalette.markWash(): Color = mustard.copy(alpha = if (night) 0.28f else 0.4f)

/** 作息带上的喂奶点——母乳用实心点，奶瓶用空心圈。 */
@Composable
internal fun FeedDotMark(breastMilk: Boolean, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    // A bottle feed is only an indigo ring. A breast feed has an ink ring filled with coral, inset
    // by 1 dp so the ring stays visible.
    Box(
        modifier
            .size(FeedDot)
            .border(1.dp, if (breastMilk) palette.ink else palette.indigo, CircleShape)
            .then(
                if (breastMilk) Modifier.padding(1.dp).background(palette.coral, CircleShape)
                else Modifier,
            ),
    )
}

/**
 * Legend entry: a sample dot, a 4 dp gap and the label, centred vertically.
 */
@Composable
private fun FeedDotLegend(breastMilk: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        FeedDotMark(breastMilk)
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            color = LocalAppPalette.current.ink2,
            fontSize = 12.5.sp,
            lineHeight = 12.5.sp,
            maxLines = 1,
        )
    }
}

/**
 * Column form. Each column's height is its day's minutes over the axis top. A tap toggles the
 * selected day, and the readout above the columns shows that day. A shared scrub tap can clear the
 * selection from outside.
 */
@Composable
private fun SleepColumns(
    summary: StatsSummary,
    scrubTap: ScrubTapState?,
    modifier: Modifier,
    band: StatsReferenceBand?,
) {
    val palette = LocalAppPalette.current
    val bars = summary.sleepDayBars
    // Compact applies to seven or fewer days, which happens only when the column form is forced;
    // it gets wider gaps and its own test tag.
    val compact = bars.size <= 7
    // With a band, the axis top comes from referenceChartScale given the largest day; without one,
    // the largest day itself is the top.
    val scale = if (band != null) referenceChartScale(bars.maxOf { it.minutes }, band) else null
    val scrub = statsDayBarsScrub(summary.range, summary.dayCount)
    // 选中的日子；区间变化时清空。
    val selectedEpoch = remember(bars.firstOrNull()?.epochDay, bars.lastOrNull()?.epochDay) {
        mutableStateOf<Long?>(null)
    }
    // 只认仍在图上的选中日
    val shown = selectedEpoch.value?.takeIf { epoch -> bars.any { it.epochDay == epoch } }
    if (scrubTap != null) {
        // Runs again on each tick change; tick 0 is treated as the starting state and never clears
        // the selection.
        LaunchedEffect(scrubTap.tick) {
            // 扫读点按没落在睡眠图上时清掉选中
            if (scrubTap.tick != 0 && !scrubTap.hitSleep) selectedEpoch.value = null
        }
    }
    Column(
        modifier = modifier.fillMaxWidth()
            .testTag(if (compact) "screen_stats_sleep_columns" else "screen_stats_sleep_bars"),
    ) {
        SleepBarReadout(bars.firstOrNull { it.epochDay == shown })
        // Each bar takes its share of top, clamped to 0..1: with a top of 480, a 360-minute day
        // fills 0.75 of 120 dp, which is 90 dp. A top of 0 gives every bar zero height instead of
        // dividing by zero.
        val chart: @Composable () -> Unit = {
            val top = scale ?: (bars.maxOfOrNull { it.minutes } ?: 0).toFloat()
            Row(
                Modifier.fillMaxWidth().height(120.dp),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                for (bar in bars) {
                    // Tapping the selected bar clears it, and tapping any other bar selects that
                    // bar. The selected bar is indigo and the rest use the day colour.
                    val isSelected = bar.epochDay == shown
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(if (top > 0f) (bar.minutes / top).coerceIn(0f, 1f) else 0f)
                            .background(if (isSelected) palette.indigo else sleepPaintColor(palette, false))
                            .appClickable { selectedEpoch.value = if (isSelected) null else bar.epochDay },
                    )
                }
            }
        }
        if (scrub) {
            // The track gets the day list and the current selection, writes selection changes
            // back, and hands its bounds to scrubTap so a scrub tap can tell whether it hit this
            // chart. With a null scrubTap the bounds are dropped.
            DayBarTrack(
                bars.map { it.epochDay },
                shown,
                { selectedEpoch.value = it },
                { scrubTap?.sleepBounds = it },
            ) {
                chart()
            }
        } else {
            chart()
        }
    }
}

/** 柱图上方的读数：选中日的日期与睡眠时长，未选中时留空行。 */
@Composable
private fun SleepBarReadout(bar: SleepDayBar?) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // The fixed 24 dp height keeps the layout steady whether or not a day is selected. Merged
    // semantics let accessibility read the date and duration as one item.
    Row(
        modifier = Modifier.fillMaxWidth().height(24.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("screen_stats_sleep_readout"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        if (bar != null) {
            Text(
                statsBarReadoutDate(bar.epochDay, copy),
                modifier = Modifier.alignByBaseline(),
                color = palette.ink,
                fontSize = 15.sp,
                lineHeight = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            FactText(stringResource(R.string.stats_sleep) + " ")
            StatHm(bar.minutes, 18.sp, 13.5.sp)
        }
    }
}

/**
 * The tile's total minutes are averaged over the summary's day count and rounded: 3000 minutes
 * over 7 days gives 428.57, which rounds to 429. A missing total raises an error.
 */
fun sleepDailyAvgMinutes(summary: StatsSummary): Int {
    val total = summary.sleepDurationTile.totalMinutes ?: error("睡眠时长缺少总分钟")
    return (total / summary.dayCount.toDouble()).roundToInt()
}

/** 钟点在作息行上的偏移（从 [rowStartHour] 起算，落在 0–24）。 */
fun sleepRowOffset(clockHour: Float, rowStartHour: Float): Float {
    // Kotlin's % keeps the sign of the dividend, so negative results are wrapped by adding 24:
    // clock hour 3 with a row start of 18 gives −15, which becomes 9.
    val offset = (clockHour - rowStartHour) % 24f
    return if (offset < 0f) offset + 24f else offset
}
