/*
 * Builds the headline readout for the growth chart card from a GrowthChartState: a large latest
 * value with its unit, an optional standard-deviation or out-of-band line beneath, and the change
 * since last on the right. Absent values show an em dash. The SD helpers compose a localized
 * string whose number is signed explicitly to one decimal.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

// Readout row: the latest value with its unit, the approximate SD line and the change
// since the previous measurement.
@Composable
private fun GrowthReadout(
    state: GrowthChartState,
) {
    val palette = LocalAppPalette.current
    // Computed once so the latest value and the delta use the same precision for this metric.
    val decimals = decimalsOf(state.metric)

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column {
            Row(verticalAlignment = Alignment.Bottom) {
                // A null latestValue shows an em dash. Both texts align by baseline so the 40sp
                // number and the 16sp unit sit on one line.
                Text(
                    text = state.latestValue?.let { formatDecimal(it, decimals) } ?: "—",
                    style = scrapNumStyle(40.sp, palette.ink)
                        .copy(fontFeatureSettings = appNumFontFeatures),
                    modifier = Modifier.alignByBaseline(),
                )
                Text(
                    text = state.latestUnit,
                    color = palette.ink,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .alignByBaseline()
                        .padding(start = 3.dp),
                )
            }
            // An out-of-band note takes precedence over the approximate SD line
            val sdText = state.approxSdOutOfBand ?: state.approxSd?.let { growthSdLine(it) }
            // When neither the out-of-band note nor approxSd is present, the line is left out
            // entirely rather than drawn empty.
            if (sdText != null) {
                Text(
                    text = sdText,
                    color = palette.ink2,
                    fontSize = 13.5.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = stringResource(R.string.stats_growth_vs_last),
                color = palette.ink2,
                fontSize = 13.sp,
            )
            val delta = state.delta
            // Only positive deltas get a "+" added here; zero and negative deltas take
            // formatDecimal's output unchanged, followed by a space and the unit.
            Text(
                text = delta?.let { d -> (if (d > 0) "+" else "") + formatDecimal(d, decimals) + " " + state.latestUnit } ?: "—",
                color = palette.coral,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun growthSdLine(sd: Double): String = stringResource(R.string.growth_approx_sd, formatSd(sd))

/**
 * Formats the absolute value and adds the sign itself, so negatives use the typographic minus
 * U+2212. For example, -1.5 becomes that minus followed by the formatted 1.5.
 */
private fun formatSd(v: Double): String {
    val abs1 = formatDecimal(kotlin.math.abs(v), 1)
    // The sign is chosen from the raw value, not the rounded text, so a tiny negative such as
    // -0.01 still gets a minus.
    return when {
        v < 0 -> "\u2212$abs1"
        v > 0 -> "+$abs1"
        else -> abs1
    }
}
