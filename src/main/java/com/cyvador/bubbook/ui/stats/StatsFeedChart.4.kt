/*
 * Draws the per-day pieces of the stats feed chart: a caption naming the weekday with the most
 * feeds, the ordered non-zero milliliter segments of a day's bottle bar, and each day's axis
 * label. The caption measures its own rendered width and feeds it back through remembered state,
 * so it can be centred over its bar and kept inside the chart. Axis labels choose their text from
 * the axis mode, the selection and the position, and draw nothing for skipped days.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.handRingPath
import com.cyvador.bubbook.ui.components.sketch.writeIn
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.DayOfWeek
import java.time.LocalDate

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
                .writeIn(delayMillis = 1100, durationMillis = 500, replay = replay)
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
