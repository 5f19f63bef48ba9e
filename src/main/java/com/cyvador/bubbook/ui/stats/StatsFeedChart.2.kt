/*
 * Draws one day of the feeding chart as a vertical column: the breast bar rising to the axis, the
 * bottle segments hanging below it, then a fixed label slot. Both bar heights scale a 62dp maximum
 * by the day's fraction, with a 4dp floor. Bars animate through growUp, keyed by index and total
 * and the LocalStatsReplay flag. The peak mark's offset is derived from the height of the bar it
 * labels. Dimmed days fade both halves to 0.42 alpha.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.crayonBar
import com.cyvador.bubbook.ui.components.sketch.growUp
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.ranges.coerceAtLeast

private val HalfHeight = 66.dp           // height of the bottle half below the axis

private val AxisLabelSlot = 28.dp        // fixed bottom row for the x labels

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
                                    liveReplay = LocalStatsReplay.current,
                                )
                                .crayonBar(
                                    fill = breastFill(palette),
                                    outline = palette.ink,
                                    seed = 21 + (bar.epochDay % 7).toInt(),
                                    outlineWidth = outline,
                                    inset = inset,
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
                                columnWidth = baseBar,
                                height = (fullBar * mls / bar.bottleMl).dp,
                                outlineWidth = outline,
                                inset = inset,
                                modifier =
                                    Modifier.growUp(
                                        index,
                                        total,
                                        liveReplay = LocalStatsReplay.current,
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
