/*
 * Supplies two pieces of the stats feed chart: a readout for the day bar the user has picked, and
 * a modifier that draws a hand-drawn horizontal line behind a chart. The readout takes a DayBar
 * and lays out its date, breast minutes and bottle millilitres on one row, with the per-type
 * bottle caption below it. The line modifier builds a wobbly path the width of the element and
 * shifts it down to the requested offset.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.wobbleLinePath
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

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
