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
                    ReferenceChartBand(
                        reference,
                        StatsReferenceMetric.Milk,
                        chartScale,
                        zeroLine,
                        110.dp,
                        false,
                    )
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
                            slotIndex = index,
                            barCount = bars.size,
                            spacing = barWidth(bars.size),
                            peak = chartPeak?.takeIf { it.index == index },
                            faded = dimmed,
                            scaleTopMl = chartScale,
                            zeroLineHeight = zeroLine,
                            content = feedBarsChartBarContent(index, bars, bar, isFocus, scrubNewest),
                            modifier = Modifier
                                .weight(1f)
                                .reportBarSlot(index)
                                .selectedBarMark(selected = isFocus, height = AxisLabelSlot)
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
                days = window,
                focusDay = focusDay,
                onFocusDay = { rememberedFocusDay.value = it },
                onPlotBounds = { scrubTap?.feedBounds = it },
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
