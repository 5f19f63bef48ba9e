/*
 * Draws the feed stats chart as a row of day columns standing on a shared zero line, optionally
 * over a milk reference band. FeedBarsChart derives its mode from the summary's range and day
 * count: scrub ranges get a readout above the chart and a DayBarTrack that picks the selected day,
 * while other ranges may instead get a peak marker with the peak day named underneath. The
 * selected day lives in remembered state owned by this composable and is shared by the readout,
 * the per-column dimming and the track. ScrubTapState carries taps from outside the chart back in
 * so they can clear that selection.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.StrokePathCache
import com.cyvador.bubbook.ui.components.sketch.crayonBar
import com.cyvador.bubbook.ui.components.sketch.drawCachedStroke
import com.cyvador.bubbook.ui.components.sketch.growUp
import com.cyvador.bubbook.ui.components.sketch.handCirclePath
import com.cyvador.bubbook.ui.components.sketch.handRingPath
import com.cyvador.bubbook.ui.components.sketch.wobbleLinePath
import com.cyvador.bubbook.ui.components.sketch.writeIn
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.collections.asReversed
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay

private const val BarMax = 62f
/**
 * Zero-line height when no reference band is drawn; with a band the taller TallPlotHeight is used
 * instead.
 */
private val HalfHeight = 66.dp
/**
 * Public slot height; here it sizes the selected-bar mark on each column.
 */
val AxisLabelSlot = 28.dp
/**
 * Space reserved above the chart for the peak marker, added only when a peak is shown.
 */
private val PeakHead = 20.dp
private val PeakW = 48.dp
private val PeakH = 30.dp

/**
 * Feed: one column per day around a fixed zero line. With a reference band the bars are scaled
 * against the band and drawn over it. Scrub ranges show a readout for the selected day; other
 * ranges without a reference name the peak day below the chart.
 */
@Composable
fun FeedBarsChart(
    summary: StatsSummary,
    onSelectDay: (Long) -> Unit,
    scrubTap: ScrubTapState?,
    reference: StatsReferenceBand? = null,
) {
    val palette = LocalAppPalette.current
    val bars = summary.dayBars
    val zeroLine: Dp = if (reference != null) TallPlotHeight else HalfHeight
    // Null without a reference; otherwise built from the largest milk-only millilitre total among
    // the bars, so the band and every column share one scale.
    val chartScale = reference?.let { band ->
        referenceChartScale(bars.maxOf { milkOnlyMl(it.bottleByType) }, band)
    }
    // Both flags depend only on range and day count, so scrub mode and tap-to-select mode are
    // decided separately and stay fixed for a given summary.
    val scrubNewest = statsDayBarsScrub(summary.range, summary.dayCount)
    val dayTapZoom = statsDayBarsClickable(summary.range, summary.dayCount)
    val window = bars.map { it.epochDay }
    // Selected day; resets whenever the first or last day of the window changes.
    val rememberedFocusDay = remember(bars.firstOrNull()?.epochDay, bars.lastOrNull()?.epochDay) {
        mutableStateOf<Long?>(null)
    }
    // A remembered day that is no longer among the bars reads as no selection, so the readout and
    // dimming never point at a missing column.
    val focusDay = rememberedFocusDay.value?.takeIf { day -> bars.any { it.epochDay == day } }

    // A tap that lands outside the feed chart clears the selected day.
    if (scrubTap != null) LaunchedEffect(scrubTap.tick) {
        // Tick 0 means no tap has happened yet, so the first run keeps the selection; each later
        // tap that missed the feed clears it.
        if (scrubTap.tick != 0 && !scrubTap.hitFeed) {
            rememberedFocusDay.value = null
        }
    }
    // The peak marker appears only when there is neither a scrub readout nor a reference scale.
    val chartPeak = if (!scrubNewest && chartScale == null) feedPeak(bars) else null

    Column {
        if (scrubNewest) {
            // Readout for the selected day (null when none is selected).
            val focus = bars.firstOrNull { focusDay != null && it.epochDay == focusDay }
            FeedBarReadout(focus)
        } else if (chartPeak != null) {
            // Head room for the peak marker.
            Spacer(Modifier.height(PeakHead))
        }
        val chart: @Composable () -> Unit = {
            Box(Modifier.fillMaxWidth().zeroLine(zeroLine, palette.ink, seed = 11)) {
                // Reference band is drawn beneath the bars.
                if (reference != null && chartScale != null) {
                    // The band's 110 dp plot ends on the zero line, as the bars' 110 dp plot does.
                    Box(Modifier.padding(top = zeroLine - 110.dp)) {
                        ReferenceChartBand(
                            reference,
                            StatsReferenceMetric.Milk,
                            chartScale,
                            0.dp,
                            110.dp,
                            false,
                        )
                    }
                }
                // With a reference, leave room on the right for its axis.
                Row(Modifier.fillMaxWidth().padding(end = if (reference != null) ReferenceAxisWidth else 0.dp)) {
                    // Dimming applies only in scrub mode. With a selection, every other column
                    // fades. Without one, if today is in the window, every day but today fades;
                    // otherwise nothing fades.
                    val anyToday = bars.any { it.isToday }
                    bars.forEachIndexed { index, bar ->
                        val isFocus = focusDay != null && bar.epochDay == focusDay
                        val dimmed = scrubNewest && (if (focusDay != null) !isFocus else anyToday && !bar.isToday)
                        // Columns are clickable only when dayTapZoom is set, and a tap passes the
                        // column's epoch day to onSelectDay.
                        FeedDayColumn(
                            bar = bar,
                            index = index,
                            total = bars.size,
                            baseBar = barWidth(bars.size),
                            peak = chartPeak?.takeIf { it.index == index },
                            dim = dimmed,
                            assistMax = chartScale,
                            chartHeight = zeroLine,
                            xLabel = { DayAxisLabelContent(index, bars, bar, isFocus, scrubNewest)() },
                            modifier = Modifier
                                .weight(1f)
                                .reportBarSlot(index)
                                .selectedBarMark(selected = isFocus, bottomInset = AxisLabelSlot)
                                .testTag("screen_stats_day_bar_${bar.epochDay}")
                                .then(if (dayTapZoom) Modifier.appClickable { onSelectDay(bar.epochDay) } else Modifier),
                        )
                    }
                }
            }
        }
        if (scrubNewest) {
            // The same chart lambda is either wrapped by the track, which writes the chosen day
            // into the remembered state and hands its plot bounds to scrubTap, or drawn directly.
            DayBarTrack(
                epochDays = window,
                selectedEpoch = focusDay,
                onSelectedEpoch = { rememberedFocusDay.value = it },
                onRectChanged = { scrubTap?.feedBounds = it },
                content = chart,
            )
        } else {
            chart()
        }
        if (chartPeak != null) {
            // The peak day's name sits under the chart.
            FeedMostScribble(bars, chartPeak.index)
        }
    }
}

/*
 * Draws one day of the feeding chart as a vertical column: the breast bar rising to the axis, the
 * bottle segments hanging below it, then a fixed label slot. Both bar heights scale a 62dp maximum
 * by the day's fraction, with a 4dp floor. Bars animate through growUp, keyed by index and total
 * and the LocalStatsReplay flag. The peak mark's offset is derived from the height of the bar it
 * labels. Dimmed days fade both halves to 0.42 alpha.
 */
/**
 * One day's column: the breast bar above the axis line, the bottle bars below
 * it, then the x label. When an [assistMax] is present the top half holds that
 * day's reference bottle bars instead, and the bottle half is left out.
 */
@Composable
private fun FeedDayColumn(
    bar: DayBar,
    index: Int,
    total: Int,
    baseBar: Dp,
    peak: FeedPeak?,
    dim: Boolean,
    assistMax: Float?,
    chartHeight: Dp,
    xLabel: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette supplies the breast fill and the ink outline used by crayonBar.
    val palette = LocalAppPalette.current
    // Narrow bars get a thinner outline and inset.
    val outline = if (baseBar < 10.dp) 1.dp else 1.3.dp
    val inset = if (baseBar < 10.dp) 0.5.dp else 0.9.dp

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Bottom-aligned, so the breast bar grows upward from the axis line at the box's bottom
        // edge.
        Box(
            modifier = Modifier.fillMaxWidth().height(chartHeight).alpha(if (dim) 0.42f else 1f),
            contentAlignment = Alignment.BottomCenter,
        ) {
            if (assistMax != null) {
                ReferenceBottleBars(bar, baseBar, assistMax, index, total, outline, inset)
            } else {
                // A day with zero breast minutes draws no bar, and no peak mark even if
                // peak.breast is set.
                if (bar.breastMinutes > 0) {
                    // Worked example: a fraction of 0.5 gives 31dp, while 0.02 gives 1.24 and is
                    // raised to 4dp so a small day stays visible.
                    val barHeight = (62f * bar.breastFraction).coerceAtLeast(4f).dp
                    // The crayon seed is 21 plus epochDay modulo 7, so the texture differs between
                    // neighbouring days and repeats every seven days.
                    Box(
                        modifier =
                            Modifier.width(baseBar).height(barHeight)
                                .growUp(
                                    index,
                                    total,
                                    key = LocalStatsReplay.current,
                                )
                                .crayonBar(
                                    fill = breastFill(palette),
                                    ink = palette.ink,
                                    seed = 21 + (bar.epochDay % 7).toInt(),
                                    strokeWidth = outline,
                                    radius = inset,
                                ),
                    )
                    if (peak?.breast == true) {
                        // The box is bottom-aligned, so shifting up by barHeight minus 7dp puts
                        // the mark near the bar's top. A 31dp bar gives an offset of -24dp.
                        PeakMark(peakAmount(peak), modifier = Modifier.offset(y = -(barHeight - 7.dp)))
                    }
                }
            }
        }
        // In reference mode this half is omitted, so the column is only chartHeight plus the label
        // slot.
        if (assistMax == null) {
            // Bottle reaches down from the axis.
            Box(
                modifier = Modifier.fillMaxWidth().height(HalfHeight).alpha(if (dim) 0.42f else 1f),
                contentAlignment = Alignment.TopCenter,
            ) {
                if (bar.bottleMl > 0) {
                    // The 4dp floor applies to the whole stack, not to each segment.
                    val fullBar = (62f * bar.bottleFraction).coerceAtLeast(4f)
                    // Stacked by kind, each segment sized by its share of the day's bottle volume.
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        for ((kind, mls) in bottleSegments(bar.bottleByType)) {
                            // Each segment's height is fullBar times its share of the day's
                            // volume. For example, 120 of 240 ml on a 31dp bar gives 15.5dp.
                            BottlePlotSegment(
                                kind = kind,
                                width = baseBar,
                                height = (fullBar * mls / bar.bottleMl).dp,
                                strokeInset = outline,
                                cornerRadius = inset,
                                modifier =
                                    Modifier.growUp(
                                        index,
                                        total,
                                        key = LocalStatsReplay.current,
                                        fromTop = true,
                                    ),
                            )
                        }
                    }
                    // A non-breast peak marks the bottle side. It is drawn only when the day has
                    // bottle volume.
                    if (peak != null && !peak.breast) {
                        // This half is top-aligned, so the offset moves the mark toward the bar's
                        // lower end, 15dp above the bottom.
                        PeakMark(peakAmount(peak), modifier = Modifier.offset(y = fullBar.dp - 15.dp))
                    }
                }
            }
        }
        // The label slot keeps a fixed height, so axis labels line up across all columns.
        Box(
            modifier = Modifier.height(AxisLabelSlot),
            contentAlignment = Alignment.Center,
        ) { xLabel() }
    }
}

/*
 * Draws a fixed-size peak-number badge: a coral hand-drawn circle traced in over time, with the
 * number fading in alongside it. A LaunchedEffect drives one Animatable from 0 to 1 and toggles an
 * active flag. The drawing code reads both, stroking a partial cached ring while active and a full
 * fresh path once settled, while the Text alpha follows the same progress.
 */
/**
 * 峰值数字徽记：coral 手绘圈，圈内 coral 数字。
 * 入场约 700ms 后用 400ms 描出圈，数字随进度淡入；低动效时直接定格。
 */
@Composable
private fun PeakMark(number: String, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    val ink = p.coral
    val reduced = LocalReducedMotion.current
    val playing = LocalStatsReplay.current
    // Under reduced motion this starts at 1, so the very first frame already shows the finished
    // badge before the effect runs.
    val anim = remember { Animatable(if (reduced) 1f else 0f) }
    // While false, drawBehind takes the full-path branch and skips the cache.
    val active = remember { mutableStateOf(!reduced) }
    // 圈的几何跨重组缓存，仅在 size 变化时重建。
    val ringCache = remember { StrokePathCache { handCirclePath(it) } }

    // Keyed on playing as well, so a new LocalStatsReplay value cancels any running pass and
    // replays the entrance.
    LaunchedEffect(reduced, playing) {
        if (reduced) { anim.snapTo(1f); active.value = false; return@LaunchedEffect }
        active.value = true
        // Resetting to 0 lets a replay start from an empty ring even after an earlier run ended at
        // 1.
        anim.snapTo(0f)
        delay(700L)
        anim.animateTo(1f, AppMotion.write(400, AppMotion.cssEaseOut))
        // Reached only when animateTo completes, switching drawing to the settled full circle.
        active.value = false
    }

    Box(
        modifier = modifier
            .size(PeakW, PeakH)
            .graphicsLayer { clip = false } // 轻微标记幅度可外探，不硬切
            .drawBehind {
                val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                if (!active.value) {
                    // 定格终态：直接画完整的圈。
                    drawPath(handCirclePath(size), color = ink, style = stroke)
                } else {
                    // 入场：按进度描出缓存的圈。
                    ringCache.sync(size)
                    // The ring is drawn up to anim.value, so 200ms into the 400ms trace roughly
                    // half of it shows.
                    drawCachedStroke(ringCache, anim.value, ink, stroke)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The label's alpha is tied to the same progress value, so it is invisible during the
        // 700ms wait.
        Text(
            text = number,
            // 不受宽度限制，水平居中于徽记框（= 圈心）。
            modifier = Modifier
                .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                .graphicsLayer { alpha = anim.value.coerceIn(0f, 1f) },
            softWrap = false,
            maxLines = 1,
            style = scrapNumStyle(13.sp, ink),
        )
    }
}

/*
 * Draws the per-day pieces of the stats feed chart: a caption naming the weekday with the most
 * feeds, the ordered non-zero milliliter segments of a day's bottle bar, and each day's axis
 * label. The caption measures its own rendered width and feeds it back through remembered state,
 * so it can be centred over its bar and kept inside the chart. Axis labels choose their text from
 * the axis mode, the selection and the position, and draw nothing for skipped days.
 */
/**
 * The hand-drawn caption that points out the weekday with the most feeds,
 * centred over that day's bar. Reads like something jotted on the report -
 * a soft tilt plus the handwriting sweep on first paint.
 */
@Composable
private fun FeedMostScribble(
    barsPerDay: List<DayBar>,
    mostIndex: Int,
) {
    // mostIndex must be a valid index into barsPerDay. The list must also be non-empty, because
    // the slot width below divides by its size.
    val day = LocalDate.ofEpochDay(barsPerDay[mostIndex].epochDay)
    val weekday = stringResource(
        when (day.dayOfWeek) {
            DayOfWeek.MONDAY -> R.string.weekday_mon
            DayOfWeek.TUESDAY -> R.string.weekday_tue
            DayOfWeek.WEDNESDAY -> R.string.weekday_wed
            DayOfWeek.THURSDAY -> R.string.weekday_thu
            DayOfWeek.FRIDAY -> R.string.weekday_fri
            DayOfWeek.SATURDAY -> R.string.weekday_sat
            DayOfWeek.SUNDAY -> R.string.weekday_sun
        },
    )
    // The weekday name is formatted into one template, and that result is formatted into the
    // caption template.
    val base = stringResource(R.string.stats_weekday_of, weekday)
    val text = stringResource(R.string.stats_feed_most, base)
    val palette = LocalAppPalette.current
    // Handed to writeIn below, which runs the handwriting sweep after a 1100 ms delay over 500 ms.
    val replay = LocalStatsReplay.current
    val density = LocalDensity.current
    val coral = palette.coral

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp)
            .height(28.dp),
    ) {
        // Centre of the picked day's slot, in dp from the caption's left edge.
        val slotW = maxWidth / barsPerDay.size
        // For example, a 350dp width with 7 bars gives a slotW of 50dp, so a mostIndex of 2
        // centres on 2*50 + 25 = 125dp.
        val barCenterX = mostIndex * slotW + slotW / 2f

        // Holds the caption's measured width. It starts at 0.dp, so the first frame centres a
        // zero-width row on the bar. Once onTextLayout stores the real width, the caption
        // recomposes into place. It is keyed on text, so a new string is measured from scratch.
        val rowState = remember(text) { mutableStateOf(0.dp) }
        // Centres the row on the bar, then clamps it so it stays inside the chart. With 7 slots of
        // 50dp and an 80dp caption on index 6, 325 - 40 = 285dp is clamped to 350 - 80 = 270dp. A
        // caption wider than the chart starts at 0dp.
        val textStart = (barCenterX - rowState.value / 2f)
            .coerceIn(0.dp, (maxWidth - rowState.value).coerceAtLeast(0.dp))

        // Unbounded wrapContentWidth lets the single line keep its natural width, so the measured
        // width is the full string's width.
        Text(
            text = text,
            modifier = Modifier
                .offset(x = textStart)
                .wrapContentWidth(unbounded = true)
                .graphicsLayer { rotationZ = -3f }
                .writeIn(delayMillis = 1100, durationMillis = 500, key = replay)
                .testTag("screen_stats_feed_most"),
            color = coral,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            maxLines = 1,
            softWrap = false,
            // Capture the rendered string's width so `textStart` can
            // centre the row instead of left-aligning at the bar.
            onTextLayout = { result ->
                val w = with(density) { result.size.width.toDp() }
                if (rowState.value != w) rowState.value = w
            },
        )
    }
}

/**
 * Split a day's bottle milliliters into the segments to paint, in formula,
 * water, bag, custom order, with zero amounts dropped.
 */
fun bottleSegments(mls: BottleTypeMls): List<Pair<BottleStatKind, Int>> =
    listOf(
        BottleStatKind.Formula to mls.formula,
        BottleStatKind.Water to mls.water,
        BottleStatKind.Bag to mls.bag,
        BottleStatKind.Custom to mls.custom,
    ).filter { it.second > 0 }

/**
 * One day's axis label, handwritten under the stacked bottle bar. Coral when
 * the column is selected, ink when it's today, ink3 otherwise.
 */
@Composable
fun DayAxisLabel(
    index: Int,
    size: Int,
    epochDay: Long,
    weekdayLabel: String,
    isToday: Boolean,
    isSel: Boolean,
    isWeekAxis: Boolean,
) {
    val palette = LocalAppPalette.current
    // Built as month/day without zero padding, for example 3/7.
    val dateLabel = LocalDate.ofEpochDay(epochDay).let { "${it.monthValue}/${it.dayOfMonth}" }
    // On the date axis an unselected label only shows on every 7th day (away
    // from the end) and on the last day, which reads "today" when it is.
    val label = when {
        // In the week-axis case with 30 days, unselected labels show at indexes 0, 7, 14 and 21.
        // Index 28 is skipped because it is not below 27, and the last index, 29, always shows.
        !isWeekAxis -> weekdayLabel
        isSel -> dateLabel
        // Only the last column becomes "today". A today flag on any other index falls through to
        // the date rule.
        index == size - 1 && isToday -> stringResource(R.string.stats_range_today)
        (index % 7 == 0 && index < size - 3) || index == size - 1 -> dateLabel
        else -> return
    }
    // Today stays bold and ink-coloured even when it is not selected, but selection wins the
    // colour with coral.
    val emphasized = isSel || isToday
    val color = when {
        isSel -> palette.coral
        emphasized -> palette.ink
        else -> palette.ink3
    }
    Text(
        text = label,
        modifier = Modifier
            .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
            // The ring must float around the label glyph, not get crammed
            // under it; draw it into the padded region so the digit doesn't
            // sit on top of the hand-drawn stroke.
            .then(
                if (!isWeekAxis && isToday) {
                    Modifier
                        .drawBehind {
                            // The draw scope already includes the padding added after drawBehind,
                            // so the 24dp mustard ring is centred on the whole padded box.
                            val ring = 24.dp.toPx()
                            val left = (this.size.width - ring) / 2f
                            val top = (this.size.height - ring) / 2f
                            translate(left, top) {
                                drawPath(
                                    path = handRingPath(androidx.compose.ui.geometry.Size(ring, ring)),
                                    color = palette.mustard,
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        cap = StrokeCap.Round,
                                        join = StrokeJoin.Round,
                                    ),
                                )
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                } else {
                    // Other labels get neither the ring nor the extra padding, so they keep their
                    // tighter width.
                    Modifier
                },
            ),
        color = color,
        // Date labels run a size smaller than weekday names.
        fontSize = if (isWeekAxis) 12.sp else 13.sp,
        fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = 13.sp,
        maxLines = 1,
        softWrap = false,
    )
}

/*
 * Supplies two pieces of the stats feed chart: a readout for the day bar the user has picked, and
 * a modifier that draws a hand-drawn horizontal line behind a chart. The readout takes a DayBar
 * and lays out its date, breast minutes and bottle millilitres on one row, with the per-type
 * bottle caption below it. The line modifier builds a wobbly path the width of the element and
 * shifts it down to the requested offset.
 */
/**
 * Readout line for the picked feed bar: date, breast minutes, bottle amount
 * and the per-type bottle caption. `bar` null = nothing picked, nothing shown.
 */
@Composable
private fun FeedBarReadout(bar: DayBar?) {
    val p = LocalAppPalette.current
    val copy = rememberUiCopy()
    // Fixed 46dp readout block; children merge into one semantics node.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .padding(top = 4.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("screen_stats_feed_readout"),
        verticalArrangement = Arrangement.Bottom,
    ) {
        // When bar is null, the Column still takes its fixed 46dp, so the chart above does not
        // jump when a bar is picked or cleared. A null caption becomes "" for the same reason,
        // keeping that line's 15dp slot in place.
        if (bar != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Bottom,  // readout fields share one baseline
            ) {
                // lineHeight equals fontSize, so there is no extra leading and the bold date sits
                // tight on the shared baseline.
                Text(
                    statsBarReadoutDate(bar.epochDay, copy),
                    modifier = Modifier.alignByBaseline(), color = p.ink,
                    fontSize = 15.sp, lineHeight = 15.sp, fontWeight = FontWeight.Bold,
                )
                // The label and its value are grouped in an inner Row, which is aligned as one
                // unit against the date.
                Row(modifier = Modifier.alignByBaseline(), verticalAlignment = Alignment.Bottom) {
                    // The trailing space is the only gap between the label and its value.
                    FactText(stringResource(R.string.stats_legend_breast) + " ")
                    StatHm(bar.breastMinutes, 18.sp, 13.5.sp)
                }
                Row(modifier = Modifier.alignByBaseline(), verticalAlignment = Alignment.Bottom) {
                    FactText(stringResource(R.string.stats_legend_bottle) + " ")
                    // bottleMl is shown through a plain toString with no grouping, followed by the
                    // localized ml unit.
                    StatNum(bar.bottleMl.toString(), stringResource(R.string.tonic_unit_ml), 18.sp, 13.5.sp)
                }
            }
            // Per-type bottle breakdown, kept to one ellipsized line of fixed height.
            Text(
                bottleTypeCaption(bar.bottleByType, copy) ?: "",
                modifier = Modifier.padding(top = 3.dp).height(15.dp),
                color = p.ink3, fontSize = 12.5.sp,
                lineHeight = 12.5.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws a hand-drawn (wobbly) horizontal line across the full width at [y].
 */
fun Modifier.zeroLine(y: androidx.compose.ui.unit.Dp, ink: Color, seed: Int): Modifier = drawBehind {
    val w = 0.8.dp.toPx()
    val wobble = wobbleLinePath(size.width, seed, w, 60.dp.toPx())
    val yPx = y.toPx()
    // The wobble is drawn at its own origin and then moved down by yPx, so a y of 0.dp draws it
    // along the top edge. Round caps and joins soften the 1.8dp stroke.
    translate(top = yPx) { drawPath(wobble, ink, style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)) }
}

/*
 * Draws the stats screen's feeding legend and bottle mix bar from a StatsSummary and the current
 * LocalAppPalette. FeedLegend shows a breast entry when breastCount is positive, then one entry
 * per kind from bottleLegendKinds. Each bottle entry is labelled by bottleKindLabel. Legend and
 * bar both colour kinds through bottleKindFill, so their colours match.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun FeedLegend(summary: StatsSummary, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    val legendKinds = bottleLegendKinds(summary.bottleByType)
    // With no breast feeds and no bottle kinds nothing is emitted, so no empty FlowRow takes up
    // space.
    if (summary.breastCount <= 0 && legendKinds.isEmpty()) return

    FlowRow(
        modifier = modifier.testTag("screen_stats_hero_legend"),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (summary.breastCount > 0) {
            StatsLegendItem(
                fill = breastFill(palette),
                label = stringResource(R.string.stats_legend_breast),
                index = 41,
            )
        }
        // Seeds are 42 plus the kind's ordinal, so no bottle kind shares the breast entry's seed
        // 41 or another kind's seed.
        legendKinds.forEach { kind ->
            StatsLegendItem(
                fill = bottleKindFill(kind, palette),
                label = bottleKindLabel(kind),
                index = 42 + kind.ordinal,
            )
        }
    }
}

@Composable
fun bottleKindLabel(kind: BottleStatKind): String = when (kind) {
    BottleStatKind.Formula -> stringResource(R.string.stats_legend_formula)
    BottleStatKind.Water -> stringResource(R.string.stats_legend_water)
    BottleStatKind.Bag -> stringResource(R.string.stats_legend_bag)
    BottleStatKind.Custom -> stringResource(R.string.stats_legend_custom)
}

/** Horizontal segmented mix bar. `check` guards the combination invariant. */
@Composable
fun BottleMixBar(mls: BottleTypeMls, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    val segments = bottleSegments(mls)
    // check throws IllegalStateException when bottleSegments returns nothing, so callers should
    // show the bar only when there is bottle volume.
    check(segments.isNotEmpty()) { "组成条合计 ${mls.total} 但没有可见段" }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 3.dp)
            .height(8.dp)
            .testTag("screen_stats_hero_bottle_mix"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each weight is the segment's millilitres, so widths are proportional: 120 ml and 60 ml
        // take 2/3 and 1/3 of the row. Compose rejects weights of zero or less.
        segments.forEach { (kind, mlValue) ->
            Box(
                modifier = Modifier
                    .weight(mlValue.toFloat())
                    .fillMaxHeight()
                    .crayonBar(
                        fill = bottleKindFill(kind, palette),
                        ink = palette.ink,
                        seed = 51 + kind.ordinal,
                        strokeWidth = 1.2.dp,
                        amplitude = 2.dp,
                        radius = 10.dp,
                    ),
            )
        }
    }
}

/**
 * Seven points or fewer give 22 dp bars, and eight or more give 7 dp.
 */
private fun barWidth(points: Int): Dp = if (points <= 7) 22.dp else 7.dp

/*
 * Builds pieces of the feeding stats chart: a day's bottle bar drawn from crayon-styled segments,
 * and the peak feeding day with its label. ReferenceBottleBars splits a DayBar's bottle volume
 * into a stacked column of non-water kinds plus a narrow water column. Each column is drawn by
 * BottlePlotSegment with a palette fill per kind. feedPeak picks the peak bar through
 * feedMostBarIndex, and peakAmount formats its amount with the matching unit.
 */
// Stacked bottle bar: non-water kinds stacked in one column, water drawn as a
// narrower column beside it. Heights are scaled to a 110dp plot.
@Composable
private fun ReferenceBottleBars(
    bar: DayBar,
    barWidth: Dp,
    maxValue: Float,
    delayMs: Int,
    durationMs: Int,
    strokeInset: Dp,
    cornerRadius: Dp,
) {
    // Days with no bottle volume draw nothing at all.
    if (bar.bottleMl <= 0) return
    val waterMl = bar.bottleByType.water
    // Water takes 28% of the bar, so a 40dp bar gives an 11.2dp water column and a 28.8dp stack.
    val waterW = if (waterMl > 0) barWidth * 0.28f else 0.dp
    Row(
        Modifier.growUp(delayMs, durationMs, LocalStatsReplay.current, false),
        horizontalArrangement = Arrangement.spacedBy(if (waterMl > 0) 1.dp else 0.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The list is reversed so its first segment sits at the bottom of the top-down Column;
            // water is skipped here and drawn separately.
            for ((kind, amount) in bottleSegments(bar.bottleByType).asReversed()) {
                if (kind == BottleStatKind.Water) continue
                // Scaled to the 110dp plot without clamping: 60ml with maxValue 240 gives 27.5dp.
                val segHeight = (amount * 110f / maxValue).dp
                BottlePlotSegment(
                    kind = kind,
                    width = barWidth - waterW,
                    height = segHeight,
                    strokeInset = strokeInset,
                    cornerRadius = cornerRadius,
                )
            }
        }
        if (waterMl > 0) {
            // Unlike the stack, water is clamped to the plot: 300ml with maxValue 240 gives 110dp.
            val waterHeight = (waterMl / maxValue).coerceAtMost(1f) * 110f
            BottlePlotSegment(
                kind = BottleStatKind.Water,
                width = waterW,
                height = waterHeight.dp,
                strokeInset = strokeInset,
                cornerRadius = cornerRadius,
            )
        }
    }
}

@Composable
private fun BottlePlotSegment(
    kind: BottleStatKind,
    width: Dp,
    height: Dp,
    strokeInset: Dp,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    Box(
        Modifier
            .width(width)
            .height(height)
            .then(modifier)
            .crayonBar(
                fill = bottleKindFill(kind, palette),
                ink = palette.ink,
                seed = 31 + kind.ordinal,
                strokeWidth = strokeInset,
                radius = cornerRadius,
            ),
    )
}

private fun feedPeak(bars: List<DayBar>): FeedPeak? {
    // Returns null when feedMostBarIndex finds no peak bar.
    val peakIndex = feedMostBarIndex(bars) ?: return null
    // The unit is chosen across all bars: if any day has breast minutes, the peak bar's
    // breastMinutes are used, even when that bar has none.
    val useBreast = bars.any { it.breastMinutes > 0 }
    val bar = bars[peakIndex]
    return FeedPeak(
        peakIndex,
        useBreast,
        if (useBreast) bar.breastMinutes else bar.bottleMl,
    )
}

@Composable
private fun peakAmount(peak: FeedPeak): String {
    val unit = stringResource(
        if (peak.breast) R.string.stats_unit_minute else R.string.tonic_unit_ml,
    )
    // Amount and unit are joined without a space.
    return "${peak.amount}$unit"
}
