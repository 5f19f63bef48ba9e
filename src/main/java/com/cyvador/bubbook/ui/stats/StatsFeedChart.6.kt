/*
 * Draws the stats screen's feeding legend and bottle mix bar from a StatsSummary and the current
 * LocalAppPalette. FeedLegend shows a breast entry when breastCount is positive, then one entry
 * per kind from bottleLegendKinds. Each bottle entry is labelled by bottleKindLabel. Legend and
 * bar both colour kinds through bottleKindFill, so their colours match.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.crayonBar
import com.cyvador.bubbook.ui.theme.LocalAppPalette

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
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        if (summary.breastCount > 0) {
            StatsLegendItem(
                color = breastFill(palette),
                label = stringResource(R.string.stats_legend_breast),
                seed = 41,
            )
        }
        // Seeds are 42 plus the kind's ordinal, so no bottle kind shares the breast entry's seed
        // 41 or another kind's seed.
        legendKinds.forEach { kind ->
            StatsLegendItem(
                color = bottleKindFill(kind, palette),
                label = bottleKindLabel(kind),
                seed = 42 + kind.ordinal,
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
                        unit = 0.6.dp,
                        inset = 10.dp,
                    ),
            )
        }
    }
}

/**
 * Seven points or fewer give 22 dp bars, and eight or more give 7 dp.
 */
private fun barWidth(points: Int): Dp = if (points <= 7) 22.dp else 7.dp
