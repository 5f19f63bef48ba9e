/*
 * The milk and sleep reference bands: the settings sheet (on/off switch and one range editor per
 * metric, falling back to the age band), the gauge that places a daily figure against its band,
 * the band drawn behind the daily bars, and the card that shows both gauges in the facts layout.
 * referenceUnit and referenceNumber format a metric's values: milk in ml, sleep in hours with at
 * most one decimal (the form parseReferenceBound reads back).
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.data.datastore.StatsReferencePreferences
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** Room kept right of the bars for the band's edge labels. */
val ReferenceAxisWidth: Dp = 36.dp

@Composable
internal fun StatsReferenceSettings(
    visible: Boolean,
    age: StatsReferenceAge,
    prefs: StatsReferencePreferences,
    onDismiss: () -> Unit,
    onEnabled: (Boolean) -> Unit,
    onRange: (StatsReferenceMetric, (IntRange?) -> IntRange?) -> Unit,
) {
    val p = LocalAppPalette.current
    SketchSheet(visible, onDismiss, "sheet_stats_reference", stringResource(R.string.stats_ref_settings_row)) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.stats_ref_settings_row), color = p.ink, modifier = Modifier.weight(1f))
                SketchSwitch(prefs.enabled, onEnabled, "switch_stats_reference")
            }
            if (prefs.enabled) {
                ReferenceRangeEditor(StatsReferenceMetric.Milk, prefs.customMilk, milkReference(age.days), onRange)
                Text(stringResource(R.string.stats_ref_no_water), color = p.ink3, fontSize = 12.sp)
                ReferenceRangeEditor(StatsReferenceMetric.Sleep, prefs.customSleep, sleepReference(age.days), onRange)
            }
        }
    }
}

@Composable
internal fun referenceUnit(metric: StatsReferenceMetric): String =
    if (metric == StatsReferenceMetric.Milk) "ml" else stringResource(R.string.stats_unit_hours)

/** Milk as whole ml; sleep minutes as hours, one decimal only when needed (450 -> "7.5"). */
internal fun referenceNumber(metric: StatsReferenceMetric, value: Int): String {
    if (metric == StatsReferenceMetric.Milk) return value.toString()
    val tenths = Math.round(value / 6.0).toInt()
    return if (tenths % 10 == 0) (tenths / 10).toString() else "${tenths / 10}.${tenths % 10}"
}

/** The daily figure [text] above a bar from 0 to the band's gaugeMax, with the band shaded and [value] marked. */
@Composable
internal fun ReferenceGauge(
    text: String,
    value: Int,
    band: StatsReferenceBand,
    metric: StatsReferenceMetric,
    modifier: Modifier = Modifier,
) {
    val p = LocalAppPalette.current
    val unit = referenceUnit(metric)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = p.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(
                "${referenceNumber(metric, band.min)}\u2013${referenceNumber(metric, band.max)} $unit",
                color = p.ink3, fontSize = 12.sp,
            )
        }
        Canvas(Modifier.fillMaxWidth().height(10.dp)) {
            val full = band.gaugeMax.coerceAtLeast(1).toFloat()
            val r = CornerRadius(size.height / 2, size.height / 2)
            drawRoundRect(p.line, cornerRadius = r)
            val x0 = size.width * (band.min / full).coerceIn(0f, 1f)
            val x1 = size.width * (band.max / full).coerceIn(0f, 1f)
            drawRoundRect(p.accent.copy(alpha = 0.35f), Offset(x0, 0f), Size(x1 - x0, size.height), r)
            val x = size.width * (value / full).coerceIn(0f, 1f)
            drawLine(p.ink, Offset(x, -2f), Offset(x, size.height + 2f), 2.dp.toPx(), StrokeCap.Round)
        }
    }
}

/**
 * The band's min..max drawn as a shaded strip behind bars of [height] whose top stands for
 * [scale], above a zero line [zeroLine] from the bottom; edge labels sit in [ReferenceAxisWidth].
 * [flag] marks the band as belonging to a focused (scrubbed) chart, drawn stronger.
 */
@Composable
internal fun ReferenceChartBand(
    band: StatsReferenceBand,
    metric: StatsReferenceMetric,
    scale: Float,
    zeroLine: Dp,
    height: Dp,
    flag: Boolean,
) {
    val p = LocalAppPalette.current
    val top = (height - zeroLine) * (1f - (band.max / scale).coerceIn(0f, 1f))
    val bandHeight = (height - zeroLine) * ((band.max - band.min) / scale).coerceIn(0f, 1f)
    Box(Modifier.fillMaxWidth().height(height)) {
        Box(
            Modifier.padding(top = top, end = ReferenceAxisWidth).fillMaxWidth().height(bandHeight)
                .background(p.accent.copy(alpha = if (flag) 0.22f else 0.12f))
        )
        Text(
            referenceNumber(metric, band.max), color = p.ink3, fontSize = 10.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = top).width(ReferenceAxisWidth),
        )
        Text(
            referenceNumber(metric, band.min), color = p.ink3, fontSize = 10.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = top + bandHeight - 12.dp).width(ReferenceAxisWidth),
        )
    }
}

/**
 * The facts layout's reference card: one gauge per band present (milk from the average bottle
 * milk, sleep from the daily sleep average), or the reopen line when references are switched off.
 * Tapping opens the settings.
 */
@Composable
internal fun StatsReferenceCard(
    age: StatsReferenceAge,
    references: StatsReferences,
    summary: StatsSummary,
    onSettings: () -> Unit,
) {
    val p = LocalAppPalette.current
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.padding(horizontal = StatsPageInset).padding(top = 14.dp).fillMaxWidth()
            .background(p.surface, shape).border(1.dp, p.hairline(), shape)
            .appClickable(onClick = onSettings).padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("stats_reference_card"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        references.milkForChart?.let { band ->
            ReferenceGauge(
                stringResource(R.string.stats_ref_milk_range) + " · " + summary.bottleDailyAvgMl + " ml",
                summary.bottleDailyAvgMl, band, StatsReferenceMetric.Milk,
            )
        }
        references.sleep?.let { band ->
            val dailyAverage = sleepDailyAvgMinutes(summary)
            ReferenceGauge(
                stringResource(R.string.stats_sleep_avg, formatStatsHm(dailyAverage, rememberUiCopy())),
                dailyAverage, band, StatsReferenceMetric.Sleep,
            )
        }
        if (references.showReopen) {
            Text(stringResource(R.string.stats_ref_reopen), color = p.accent, fontSize = 13.sp)
        }
    }
}
