/*
 * Fills the poster column for the Today card from top to bottom: a kicker row, a headline row, a
 * caption note, an optional menstruation card, a date separator, the stats and timeline sections,
 * a note for breast feeds and a signature row. The numbers come from `payload.summary`, and
 * `ShareCardState` decides which headline branch runs and which sections appear; wherever it gives
 * an override string, that string is used instead of the computed text. The function extends
 * ColumnScope because it relies on `weight` spacers and is meant to be called from the poster's
 * content column.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.theme.LocalAppPalette

import kotlin.math.max

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.TodayPosterContent(
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    onTapCaption: () -> Unit,
    onTapPhoto: () -> Unit,
) {
    val palette = LocalAppPalette.current
    val summary = payload.summary

    // 顶部 kicker
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted spacer in this row pushes the date to the right edge, whatever the length
        // of the kicker label.
        Text(
            stringResource(R.string.share_today_kicker),
            color = palette.ink2,
            style = BubbookFont.handWrite(9f),
            fontSize = 9.sp,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.width(6.dp))
        Illustration(IllustrationKind.Cloud, size = 12.dp)
        Spacer(Modifier.weight(1f))
        Text(
            payload.displayDate(),
            color = palette.ink3,
            style = BubbookFont.handWrite(9f),
            fontSize = 9.sp,
        )
    }
    Spacer(Modifier.height(10.dp))

    // 主数字 / headline
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The headline has three cases, checked in order: the weekly headline, then the toilet
        // style, then the default count. The weekly text falls back to a delta of 0 when
        // `headlineDeltaDays` is null.
        if (state.showWeeklyHeadline) {
            Text(
                state.headlineTextOverride ?: stringResource(
                    R.string.share_card_weekly_headline,
                    state.headlineDeltaDays ?: 0,
                ),
                color = palette.ok,
                style = BubbookFont.handWriteBold(24f),
                fontSize = 24.sp,
                lineHeight = 32.sp,
                maxLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (state.todayMode == TodayCardMode.ToiletStyle) {
            Text(
                state.headlineTextOverride ?: "${summary.toiletTotalCount}",
                color = palette.ink,
                style = BubbookFont.handWriteBold(48f),
                fontSize = 48.sp,
                lineHeight = 54.sp,
            )
            Spacer(Modifier.width(6.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(
                    stringResource(R.string.poop_count_unit),
                    color = palette.ink,
                    style = BubbookFont.handWriteBold(22f),
                    fontSize = 22.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(3.dp))
                // The yellow chip counts colourful and bloody entries together. For example, 1
                // colourful and 2 bloody give a chip for 3, followed by both the colour chip and
                // the bloody chip. If both counts are zero, the list is empty and no chip row is
                // drawn.
                val pill = buildList {
                    val yellow = summary.toiletColorful + summary.toiletBloody
                    if (yellow > 0) add("🟡 ${stringResource(R.string.poop_count_unit_short, yellow)}")
                    if (summary.toiletColorful > 0) add(stringResource(R.string.share_chip_color))
                    if (summary.toiletBloody > 0) add(stringResource(R.string.share_chip_bloody))
                }
                if (pill.isNotEmpty()) {
                    Row {
                        pill.forEachIndexed { index, label ->
                            if (index > 0) Spacer(Modifier.width(3.dp))
                            InkPill(label, fgColor = palette.ink2, pillBackground = palette.bg, radius = 99.dp)
                        }
                    }
                }
            }
        } else {
            // The menstruation number is at least 1, so a day count of 0 is shown as "1".
            // Otherwise the headline is the total record count.
            Text(
                state.headlineTextOverride ?: if (state.showMenstruationHeadline) {
                    "${max(summary.menstruationDayCount, 1)}"
                } else {
                    "${summary.totalCount}"
                },
                color = palette.ink,
                style = BubbookFont.handWriteBold(54f),
                fontSize = 54.sp,
                lineHeight = 60.sp,
            )
            Spacer(Modifier.width(6.dp))
            // The unit beside the number follows the same menstruation test as the number itself,
            // so "day" and "records" always match the figure shown.
            Text(
                state.secondaryHeadlineTextOverride ?: if (state.showMenstruationHeadline) {
                    stringResource(R.string.share_card_day)
                } else {
                    stringResource(R.string.share_card_records)
                },
                color = palette.ink,
                style = BubbookFont.handWriteBold(22f),
                fontSize = 22.sp,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            // This weighted spacer pushes the ledger column to the right end of the headline row.
            Spacer(Modifier.weight(1f))
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Bottom,
            ) {
                // The override is trimmed and null becomes empty, so a blank override falls
                // through to the next choice.
                val ledgerLabelOverride = state.ledgerLabelOverride?.trim().orEmpty()
                if (state.showWeeklyHeadline || state.showMenstruationHeadline) {
                    // The day label is chosen in this order: the trimmed override, then a
                    // non-blank `menstruationDayLabel`, then "D1".
                    val dayLabel = ledgerLabelOverride.ifBlank {
                        state.menstruationDayLabel?.takeIf { it.isNotBlank() } ?: "D1"
                    }
                    InkPill(dayLabel, fgColor = palette.ink, pillBackground = palette.bg, radius = 99.dp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(
                            R.string.share_card_ledger_today_total,
                            summary.menstruationDayCount,
                            summary.menstruationTotalCount,
                        ),
                        color = palette.ink2,
                        style = BubbookFont.handWriteBold(8f),
                        fontSize = 8.sp,
                        maxLines = 1,
                    )
                } else {
                    // Chips are added in a fixed order (breast, bottle, menstrual, pump, food),
                    // and only for kinds with a count above zero.
                    buildList {
                        if (summary.breastCount > 0) add(stringResource(R.string.share_chip_breast))
                        if (summary.bottleCount > 0) add(stringResource(R.string.share_chip_bottle))
                        if (summary.menstruationCount > 0) add(stringResource(R.string.share_chip_menstrual))
                        if (summary.pumpCount > 0) add(stringResource(R.string.share_chip_pump))
                        if (summary.solidFoodCount > 0) add(stringResource(R.string.share_chip_food))
                    }.take(5).let { labels ->
                        if (labels.isEmpty()) {
                            // With no kinds to show, a single pill shows the first 6 characters of
                            // the empty-day text, which keeps the pill short.
                            InkPill(stringResource(R.string.share_today_empty).take(6), fgColor = palette.ink2, pillBackground = palette.bg, radius = 99.dp)
                        } else {
                            // FlowRow lets the chips wrap onto more lines within the narrow
                            // column, with 4 dp between lines.
                            FlowRow(
                                horizontalArrangement = Arrangement.End,
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                labels.forEach { label ->
                                    InkPill(label, fgColor = palette.ink2, pillBackground = palette.bg, radius = 99.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))

    // 今日小结 caption
    CaptionPaper(
        eyebrow = state.captionEyebrowOverride ?: when (state.todayMode) {
            TodayCardMode.Default -> stringResource(R.string.share_today_summary)
            TodayCardMode.ToiletStyle -> stringResource(R.string.share_today_mood)
        },
        tape = true,
        modifier = Modifier.fillMaxWidth(),
        onClick = onTapCaption,
        clickable = !exportMode,
        content = {
            Text(
                summary.todayCaptionText(state.todayMode),
                color = summary.todayCaptionColor(palette, state.todayMode),
                style = BubbookFont.handWrite(10.5f),
                fontSize = 10.5.sp,
                lineHeight = 15.sp,
            )
        },
    )

    // The menstruation card appears only on days that have menstruation records.
    if (summary.menstruationCount > 0) {
        Spacer(Modifier.height(8.dp))
        MenstruationInfoCard(summary = summary)
    }

    // Section date separator
    Spacer(Modifier.height(8.dp))
    DateSeparator(date = payload.displayDate())
    Spacer(Modifier.height(6.dp))

    // Section list
    val sections = state.sections ?: listOf("timeline", "stats")
    // With no `sections` in the state, stats and the timeline are both shown. Stats always come
    // first, wherever "stats" appears in the list. The other names are capped at 3, and only
    // "timeline" is rendered here.
    val fedSections = sections.filter { it != "stats" }.take(3)
    val statsSection = sections.find { it == "stats" }
    statsSection?.let {
        SectionMaybeClickable(stringResource(R.string.share_section_stats), exportMode = exportMode, modifier = Modifier.fillMaxWidth()) {
            // The bottle cell shows the prefixed millilitre total when some volume was recorded,
            // and the bottle count otherwise. The duration cell shows "-" when no breast minutes
            // were recorded.
            val vol = summary.milkVolumeTotalMl
            StrokedStatsCard(
                modifier = Modifier.fillMaxWidth(),
                cells = listOf(
                    stringResource(R.string.share_stats_breast) to "${summary.breastCount}",
                    stringResource(R.string.share_stats_bottle) to if (vol > 0) {
                        "${stringResource(R.string.share_stats_ml_prefix)}$vol"
                    } else {
                        "${summary.bottleCount}"
                    },
                    stringResource(R.string.share_stats_duration) to if (summary.breastTotalMinutes > 0) {
                        stringResource(R.string.share_stats_minutes, summary.breastTotalMinutes)
                    } else {
                        "-"
                    },
                ),
                minHeight = 50.dp,
            )
        }
    }
    // The timeline also appears when no section other than stats is listed. For example,
    // `["stats"]` leaves `fedSections` empty, so both stats and the timeline are drawn. An empty
    // list drops stats but still shows the timeline.
    if ("timeline" in fedSections || fedSections.isEmpty()) {
        Spacer(Modifier.height(6.dp))
        // mini post-it 时间线
        Column {
            val timelineTitle = stringResource(R.string.share_section_timeline)
            SectionTitle(timelineTitle, tone = "default")
            Spacer(Modifier.height(4.dp))
            PostItTimelineInline(summary = summary)
        }
    }

    // 亲喂次数便签，仅在有亲喂记录时显示
    if (summary.breastCount > 0) {
        Spacer(Modifier.height(8.dp))
        // The note shows the breast-feed count on a single line next to a drop icon.
        MiniPostIt {
            Illustration(IllustrationKind.Drop, size = 12.dp)
            Text(
                stringResource(R.string.share_today_breast_kicker, summary.breastCount),
                color = palette.ink2,
                fontSize = 10.sp,
                lineHeight = 12.sp,
                maxLines = 1,
            )
        }
    }

    // Bottom: signature row
    Spacer(Modifier.height(10.dp))
    // The signature row repeats the same display date as the kicker and the separator.
    SigRow(date = payload.displayDate(), modifier = Modifier.fillMaxWidth())
}
