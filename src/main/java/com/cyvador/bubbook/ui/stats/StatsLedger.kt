/*
 * Renders the statistics summary as a ruled ledger: a header line, one line per record kind with
 * an icon, label, count and optional duration, an optional sub line beneath it, and a blank
 * closing line. buildLedgerRows first turns a StatsSummary into LedgerRow values, so the
 * composable only lays them out, and the rows can be built outside composition given a UiCopy.
 * Every line goes through LedgerLine, which draws the paper rule and bottom-aligns its cells, and
 * through Cell, which lifts the content off that rule. The header, body and sub lines share the
 * column width constants, so changing one shifts all of them together.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Minimum height of each ruled line; a line with taller content grows past it.
 */
private val LineHeight = 30.dp
private val IconColumn = 36.dp
private val ColumnGap = 10.dp
private val CountColumn = 80.dp
private val DurationColumn = 92.dp

/**
 * Places the margin line halfway through the gap between the icon column and the label column,
 * measured from the ledger's outer edge; with the current values it sits 36 + 5 = 41dp inside the
 * page inset.
 */
private val MarginLineX = StatsPageInset + IconColumn + ColumnGap / 2

@Composable
fun StatsLedger(
    summary: StatsSummary,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // A range of zero or one day counts as one day; this switches the header to plain totals and
    // the duration column to hours and minutes.
    val isOneDay = summary.dayCount <= 1
    val rows = buildLedgerRows(summary, copy)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // Drawn behind the content over the full measured height, so the margin line runs
                // through every line, including sub lines and the closing blank line.
                val x = MarginLineX.toPx()
                drawLine(
                    color = palette.coral.copy(alpha = 0.45f),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1.4.dp.toPx(),
                )
            }
            .padding(horizontal = StatsPageInset, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LedgerLine {
            // Skips the icon column plus the gap so the header text starts where the row labels
            // start.
            LedgerGap(IconColumn)
            Cell(modifier = Modifier.weight(1f), alignEnd = false) {
                Text(
                    text = stringResource(R.string.stats_ledger_other),
                    color = palette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                )
            }
            Cell(modifier = Modifier.width(CountColumn), alignEnd = true) {
                HeadText(
                    stringResource(
                        if (isOneDay) R.string.stats_ledger_count
                        else R.string.stats_ledger_count_daily,
                    ),
                )
            }
            Cell(modifier = Modifier.width(DurationColumn), alignEnd = true) {
                HeadText(
                    stringResource(
                        if (isOneDay) R.string.stats_ledger_time
                        else R.string.stats_ledger_time_daily,
                    ),
                )
            }
        }
        // Each row always lays out the icon, label, count and duration cells; a missing duration
        // leaves its fixed-width cell empty, so the numbers of all rows stay in the same columns.
        rows.forEach { row ->
            LedgerLine {
                Box(
                    modifier = Modifier.width(IconColumn).padding(bottom = 3.dp),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    when (row.kind) {
                        LedgerKind.Diaper -> Illustration(IllustrationKind.Diaper, size = 26.dp)
                        LedgerKind.Sleep -> Illustration(IllustrationKind.Moon, size = 26.dp)
                        LedgerKind.Walk -> Illustration(IllustrationKind.Stroller, size = 26.dp)
                        LedgerKind.Bath -> Illustration(IllustrationKind.Bath, size = 26.dp)
                        // Custom kinds have no fixed illustration and draw a glyph from the row's
                        // own icon key and colour.
                        LedgerKind.Custom ->
                            TypeGlyph(
                                typeKey = "custom",
                                size = 26.dp,
                                iconKey = row.iconKey,
                                colorHex = row.colorHex,
                            )
                    }
                }
                Spacer(Modifier.width(ColumnGap))
                Cell(modifier = Modifier.weight(1f), alignEnd = false) {
                    Text(
                        text = row.label,
                        color = palette.ink,
                        fontSize = 16.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                    )
                }
                Cell(
                    modifier = Modifier.width(CountColumn).testTag(row.testTag),
                    alignEnd = true,
                ) {
                    AmountText(row.count)
                }
                Cell(
                    modifier =
                        Modifier.width(DurationColumn).then(
                            row.durationTestTag?.let { Modifier.testTag(it) } ?: Modifier,
                        ),
                    alignEnd = true,
                ) {
                    row.duration?.let { AmountText(it) }
                }
            }
            // Only rows with non-null sub text get the extra, smaller and lighter line.
            if (row.sub != null) {
                LedgerLine {
                    LedgerGap(IconColumn)
                    Cell(
                        modifier = Modifier.weight(1f),
                        alignEnd = false,
                    ) {
                        Text(
                            text = row.sub,
                            color = palette.ink2,
                            fontSize = 13.sp,
                            lineHeight = 13.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // An empty line closes the ledger with one more paper rule below the last entry.
        LedgerLine {}
    }
}

@Composable
private fun LedgerGap(width: Dp) {
    // The 10dp added to the given width matches ColumnGap; if ColumnGap changes, this must change
    // with it, or the header and sub lines stop lining up with the labels.
    Spacer(Modifier.width(10.dp + width))
}

@Composable
private fun LedgerLine(content: @Composable RowScope.() -> Unit) {
    val palette = LocalAppPalette.current
    // Bottom alignment makes every cell in a line sit on the same rule, whatever its font size.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = LineHeight)
                .paperRule(color = palette.line),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        content()
    }
}

@Composable
private fun Cell(
    modifier: Modifier,
    alignEnd: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The 6dp bottom padding keeps text just above the rule; alignEnd pushes numeric cells to the
    // right edge of their column.
    Box(
        modifier = modifier.padding(bottom = 6.dp),
        contentAlignment = if (alignEnd) Alignment.BottomEnd else Alignment.BottomStart,
    ) {
        content()
    }
}

@Composable
private fun HeadText(text: String) {
    val palette = LocalAppPalette.current
    Text(
        text = text,
        color = palette.ink3,
        fontSize = 12.sp,
        lineHeight = 12.sp,
        maxLines = 1,
    )
}

@Composable
private fun AmountText(amount: LedgerAmount) {
    Row(
        verticalAlignment = Alignment.Bottom,
    ) {
        // Parts are drawn side by side in list order, so a duration of [2 h, 15 min] reads left to
        // right as one amount.
        amount.parts.forEach { part ->
            StatNum(
                number = part.first,
                u = part.second,
                numberSize = 20.sp,
                unitSize = 13.sp,
            )
        }
    }
}

/** 汇总数据映射为账本各行；自定义分组沿用自己的图标与颜色。 */
internal fun buildLedgerRows(summary: StatsSummary, copy: UiCopy): List<LedgerRow> {
    // Computed the same way as in StatsLedger, so the headers agree with the row values.
    val isOneDay = summary.dayCount <= 1
    val countUnit = copy(R.string.stats_unit_times)
    val durationUnit = copy(R.string.stats_unit_hours)
    val rows = mutableListOf<LedgerRow>()
    // Rows come out in a fixed order (diaper, sleep, walk, bath), followed by the custom groups in
    // the order the summary lists them.
    rows +=
        LedgerRow(
            LedgerKind.Diaper,
            label = copy(R.string.stats_diaper),
            count = countAmount(countUnit, summary.diaperTile),
            duration = null,
            sub = summary.diaperTile.sub,
            testTag = "screen_stats_diaper_count",
        )
    rows +=
        LedgerRow(
            LedgerKind.Sleep,
            label = copy(R.string.stats_sleep),
            count = countAmount(countUnit, summary.sleepCountTile),
            duration = durationAmount(isOneDay, copy, durationUnit, summary.sleepDurationTile),
            sub =
                subText(
                    isOneDay = isOneDay,
                    count = summary.sleepCountTile,
                    duration = summary.sleepDurationTile,
                    bindDuration = true,
                ),
            testTag = "screen_stats_sleep_count",
            durationTestTag = "screen_stats_sleep_duration",
        )
    rows +=
        LedgerRow(
            LedgerKind.Walk,
            label = copy(R.string.stats_walk),
            count = countAmount(countUnit, summary.walkCountTile),
            duration = durationAmount(isOneDay, copy, durationUnit, summary.walkDurationTile),
            sub =
                subText(
                    isOneDay = isOneDay,
                    count = summary.walkCountTile,
                    duration = summary.walkDurationTile,
                    bindDuration = true,
                ),
            testTag = "screen_stats_walk_count",
            durationTestTag = "screen_stats_walk_duration",
        )
    rows +=
        LedgerRow(
            LedgerKind.Bath,
            label = copy(R.string.stats_bath),
            count = countAmount(countUnit, summary.bathCountTile),
            duration = null,
            sub = subText(isOneDay, summary.bathCountTile, null, true),
            testTag = "screen_stats_bath_count",
        )
    summary.customTiles.forEach { tile ->
        rows +=
            LedgerRow(
                LedgerKind.Custom,
                label = tile.name,
                iconKey = tile.iconKey,
                colorHex = tile.colorHex,
                count = countAmount(countUnit, tile.countTile),
                duration = tile.durationTile?.let { durationAmount(isOneDay, copy, durationUnit, it) },
                sub = subText(isOneDay, tile.countTile, tile.durationTile, true),
                testTag = "screen_stats_custom_${tile.customTypeId}",
            )
    }
    return rows
}

/**
 * A count is always a single part: the tile's formatted value followed by the count unit.
 */
private fun countAmount(unit: String, tile: StatTileData): LedgerAmount =
    LedgerAmount(listOf(tile.value to unit))

private fun durationAmount(
    isOneDay: Boolean,
    copy: UiCopy,
    durationUnit: String,
    tile: StatTileData,
): LedgerAmount {
    // totalMinutes is required before the range is checked, so a tile without it throws
    // IllegalStateException even for a multi-day range, where the value goes unused.
    val minutes = checkNotNull(tile.totalMinutes) { "\u65f6\u957f\u683c\u7f3a\u5c11\u603b\u5206\u949f: ${tile.key}" }
    return if (isOneDay) {
        // Missing seconds count as zero. From 1 to 59 seconds the amount is the under-a-minute
        // text with an empty unit, so a 45-second nap does not read as 0 minutes. Zero seconds, or
        // a minute or more, falls through to minutesAmount, where 0 minutes shows as "0" plus the
        // minute unit.
        val seconds = tile.totalSeconds ?: 0
        if (seconds in 1..59) {
            LedgerAmount(listOf(copy(R.string.duration_under_minute) to ""))
        } else {
            minutesAmount(minutes, copy)
        }
    } else {
        // 多天时直接展示格子数值，单位为小时。
        LedgerAmount(listOf(tile.value to durationUnit))
    }
}

private fun subText(
    isOneDay: Boolean,
    count: StatTileData,
    duration: StatTileData?,
    bindDuration: Boolean,
): String? {
    // Sub text exists only for multi-day ranges; for a single day the sub line is dropped
    // entirely.
    if (isOneDay) return null
    // Empty sub strings are skipped, and the count's sub is left out when bindDuration is false;
    // every caller here passes true.
    val parts =
        listOfNotNull(
            count.sub.takeIf { bindDuration && it.isNotEmpty() },
            duration?.sub?.takeIf { it.isNotEmpty() },
        )
    // The count and duration sub texts are joined with a spaced separator; if neither remains, the
    // result is null and no sub line is drawn.
    return if (parts.isEmpty()) null else parts.joinToString(" \u00B7 ")
}

/**
 * 时长单格：(数字, 单位) 片段。不足一小时只显示分钟，整点只显示小时。
 */
internal fun minutesAmount(minutes: Int, copy: UiCopy): LedgerAmount {
    // A negative total throws IllegalStateException instead of producing a negative reading.
    check(minutes >= 0) { "时长分钟不能为负: $minutes" }
    val hours = minutes / 60
    val rest = minutes % 60
    val hour = copy(R.string.stats_unit_hours)
    val unitM = copy(R.string.stats_unit_minute)
    return LedgerAmount(
        when {
            hours == 0 -> listOf(rest.toString() to unitM)
            rest == 0 -> listOf(hours.toString() to hour)
            else -> listOf(hours.toString() to hour, rest.toString() to unitM)
        },
    )
}
