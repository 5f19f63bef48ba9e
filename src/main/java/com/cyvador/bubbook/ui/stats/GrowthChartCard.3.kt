/*
 * Draws a small card that summarizes a growth metric from a GrowthChartState. The header row shows
 * a colored dot, the metric name and an optional signed change. The middle row shows the latest
 * value in large digits, followed by its unit. An optional line for the approximate standard
 * deviation comes last. The delta and the value both go through formatDecimal with the metric's
 * decimalsOf count, so they share one precision. Colors come from LocalAppPalette, and the
 * caller's accent tints the dot, the label and the left stripe.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

// Dual readout card: metric label with its change, the latest value with its unit,
// and an approximate standard deviation line.
@Composable
private fun DualReadoutCard(
    state: GrowthChartState,
    accent: Color,
    modifier: Modifier,
) {
    val p = LocalAppPalette.current
    // Modifier order matters here. The clip comes first so the background and the 3dp accent
    // stripe drawn by drawBehind get the rounded corners. The border is drawn over them. Padding
    // comes last, and its 11dp start inset keeps the content clear of the stripe.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(p.surface)
            .drawBehind { drawRect(accent, size = Size(3.dp.toPx(), size.height)) }
            .border(1.dp, p.hairline(), RoundedCornerShape(10.dp))
            .padding(start = 11.dp, top = 7.dp, end = 9.dp, bottom = 7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(accent, CircleShape))
            // weight(1f) lets the label take the spare width, which keeps the delta pushed to the
            // row's right end.
            Text(
                stringResource(metricLabelRes(state.metric)),
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 4.dp).weight(1f),
            )
            // Copying delta into a local lets the compiler smart-cast it to non-null below. When
            // delta is null, the header shows no change text.
            val d = state.delta
            if (d != null) {
                // Only values above zero get an explicit plus sign, so a delta of exactly 0 is
                // shown unsigned.
                val sign = if (d > 0) "+" else ""
                Text(
                    "$sign${formatDecimal(d, decimalsOf(state.metric))} ${state.latestUnit}",
                    color = p.coral,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    maxLines = 1,
                )
            }
        }
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
            val v = state.latestValue
            // A null latest value shows an em dash. Both texts align by baseline, so the 23sp
            // number and the 12sp unit sit on one line.
            Text(
                v?.let { formatDecimal(it, decimalsOf(state.metric)) } ?: "—",
                style = scrapNumStyle(23.sp, p.ink)
                    .copy(fontFeatureSettings = appNumFontFeatures),
                maxLines = 1,
                modifier = Modifier.alignByBaseline(),
            )
            // The unit is hidden with the value so the dash stands alone.
            if (state.latestValue != null) {
                Text(
                    state.latestUnit,
                    color = p.ink2,
                    fontSize = 12.sp,
                    maxLines = 1,
                    modifier = Modifier.alignByBaseline().padding(start = 2.dp),
                )
            }
        }
        // SD 擦边优先于 ±SD。
        val sdLine = state.approxSdOutOfBand
            ?: state.approxSd?.let { growthSdLine(it) }
        // When both approximate SD fields are null, the card has only two rows. A long line is cut
        // with an ellipsis.
        sdLine?.let {
            Text(
                it,
                color = p.ink2,
                fontSize = 11.5.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
