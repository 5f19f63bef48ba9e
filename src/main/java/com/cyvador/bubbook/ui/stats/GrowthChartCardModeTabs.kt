/*
 * Renders a growth chart card whose content depends on whether dual metrics are allowed. When they
 * are not, the args go straight to the plot and no tabs appear. When they are, tabs choose a
 * display mode held in remembered state. Both mode shows a height-and-weight readout above a plot
 * with no points. A single-metric mode rebuilds the args around that metric's own state through
 * stateOf before plotting.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.math.abs

@Composable
fun GrowthChartCard(
    args: GrowthChartArgs,
    modifier: Modifier = Modifier,
) {
    // Both is the starting tab only in dual mode. Otherwise the mode simply mirrors args.metric,
    // so the fixed view matches the metric the caller asked for.
    val defaultMode = if (args.allowDualMetrics) {
        GrowthDisplayMode.Both
    } else {
        when (args.metric) {
            GrowthMetric.Height -> GrowthDisplayMode.Height
            GrowthMetric.Weight -> GrowthDisplayMode.Weight
            GrowthMetric.Head -> GrowthDisplayMode.Head
        }
    }
    // Keying remember on allowDualMetrics and metric means a change to either discards the user's
    // tab choice and restarts from defaultMode. Unchanged keys keep the selection across
    // recompositions.
    var displayMode by remember(args.allowDualMetrics, args.metric) { mutableStateOf(defaultMode) }
    val displayedArgs = when {
        !args.allowDualMetrics -> args
        // Clearing points leaves the plot with no series to draw in Both mode. The numbers are
        // carried by DualGrowthReadout instead.
        displayMode == GrowthDisplayMode.Both -> args.copy(points = emptyList())
        else -> {
            // Both cannot reach this branch because the previous case catches it. The else
            // therefore only ever sees Weight.
            val metric = when (displayMode) {
                GrowthDisplayMode.Height -> GrowthMetric.Height
                GrowthDisplayMode.Head -> GrowthMetric.Head
                else -> GrowthMetric.Weight
            }
            // Metric and state are replaced together so the plot's metric always matches the
            // series and readings it draws.
            args.copy(metric = metric, state = args.stateOf(metric))
        }
    }
    BubCard(variant = CardVariant.Solid, modifier = modifier.fillMaxWidth()) {
        Column {
            if (args.allowDualMetrics) {
                MetricTabs(mode = displayMode, onChange = { displayMode = it })
                // The readout condition tests the height and weight states that the readout
                // actually shows, not the state of the incoming metric.
                if (displayMode == GrowthDisplayMode.Both &&
                    (args.stateOf(GrowthMetric.Height).hasPoints || args.stateOf(GrowthMetric.Weight).hasPoints)
                ) DualGrowthReadout(args)
            }
            GrowthChartPlot(displayedArgs)
        }
    }
}

@Composable
private fun DualReadoutCard(
    state: GrowthChartState,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val latestPoint = state.latestPoint
    // A dash shows when there is no latest point or no growth value. Zero or positive growth gets
    // an up arrow, and negative growth gets a down arrow with its absolute value. For example, a
    // height growth of -0.3 becomes a down arrow followed by 0.3 formatted to one decimal.
    val growth = when {
        latestPoint == null || state.growth == null -> "—"
        state.growth >= 0 -> "↑ ${state.growth.shortNumber(decimalsOf(latestPoint.metric))}"
        else -> "↓ ${abs(state.growth).shortNumber(decimalsOf(latestPoint.metric))}"
    }
    // Growth of exactly zero counts as positive and is coloured green. A missing growth value is
    // drawn in faded ink.
    val ink = when {
        state.growth == null -> palette.ink.copy(.65f)
        state.growth >= 0 -> palette.ok
        else -> palette.accent
    }
    // Only weight uses kg. Height and head both read in cm.
    val unit = if (state.metric == GrowthMetric.Weight) "kg" else "cm"
    Row(
        verticalAlignment = Alignment.Top,
        modifier = modifier
            .border(1.dp, palette.ink.copy(alpha = .16f), RoundedCornerShape(22.dp))
            .background(palette.surface.copy(alpha = .74f), RoundedCornerShape(22.dp))
            .padding(10.dp),
    ) {
        Polaroid(Modifier.width(48.dp).height(58.dp)) {
            Box(
                Modifier
                    .size(30.dp)
                    .border(1.dp, palette.ink.copy(.72f), CircleShape)
                    .background(tint.copy(.22f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                PixelIcon(
                    if (state.metric == GrowthMetric.Weight) PixelGlyph.Bottle else PixelGlyph.Bear,
                    palette.ink,
                    Modifier.size(19.dp),
                )
            }
        }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.padding(top = 2.dp)) {
            GrowthSummaryLabel(state.label, palette.ink)
            // Without a latest point, the value line is skipped, leaving just the label and the
            // dash.
            latestPoint?.let { point ->
                AutoSizeSingleLineText(
                    text = "${point.value.shortNumber(decimalsOf(point.metric))} $unit",
                    color = palette.ink,
                    maxFontSize = 13.sp,
                    minFontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            AutoSizeSingleLineText(
                text = growth,
                color = ink,
                maxFontSize = 11.sp,
                minFontSize = 10.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Both is only ever selectable when allowDualMetrics is true, since the tabs exist only then.
 */
private enum class GrowthDisplayMode { Both, Height, Weight, Head }
