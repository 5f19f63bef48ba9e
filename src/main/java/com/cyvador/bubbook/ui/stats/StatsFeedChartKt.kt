/*
 * Builds pieces of the feeding stats chart: a day's bottle bar drawn from crayon-styled segments,
 * and the peak feeding day with its label. ReferenceBottleBars splits a DayBar's bottle volume
 * into a stacked column of non-water kinds plus a narrow water column. Each column is drawn by
 * BottlePlotSegment with a palette fill per kind. feedPeak picks the peak bar through
 * feedMostBarIndex, and peakAmount formats its amount with the matching unit.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.crayonBar
import com.cyvador.bubbook.ui.components.sketch.growUp
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.collections.asReversed
import kotlin.ranges.coerceAtMost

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
                fillColor = bottleKindFill(kind, palette),
                inkColor = palette.ink,
                seed = 31 + kind.ordinal,
                strokeInset = strokeInset,
                cornerRadius = cornerRadius,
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
