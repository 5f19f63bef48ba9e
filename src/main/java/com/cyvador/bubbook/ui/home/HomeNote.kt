/*
 * Builds and draws the home-screen note card, with the last feed on the left, sleep on the right
 * and today's totals along the bottom. buildHomeNoteSummary is a pure step that turns the rhythm
 * snapshot and day clock into a HomeNoteSummary. HomeNote recomputes it on every composition from
 * HomeUiState and the caller's nowMillis, then passes its parts to the two columns and the totals
 * strip. Nothing is kept between compositions, so the elapsed counters only advance when the
 * caller recomposes with a newer nowMillis.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.RollingNumber
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.slapIn
import com.cyvador.bubbook.ui.components.sketch.popIn
import com.cyvador.bubbook.ui.components.sketch.tapeIn
import com.cyvador.bubbook.ui.components.sketch.trimToLineBox
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.record.formatHm
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.scrapNumStyle

import java.time.Instant
import java.time.ZoneId

// 首页手账便签：左列上一次喂奶、右列睡眠，中间一条虚分割线，底部为今日汇总。

private const val LEFT_COL_WEIGHT = 1.42f
/**
 * Both weights feed the Row children and the divider's x position, so changing either one moves
 * the dashed line with the column edge. For example, 1.42 / (1.42 + 0.90) ≈ 0.612 of the row
 * width.
 */
private const val RIGHT_COL_WEIGHT = 0.90f

/**
 * 当前快照 → 手账摘要（纯函数）。
 * - 上一次喂奶正是进行中的计时哺乳时：nextBreastSide 为 null，也不取简要信息；
 *   进行中且尚未落库（liveBreastSourceId == null）的哺乳在今日喂次里额外计一次。
 * - 今日汇总只计 [dayStart, dayEnd) 内且不晚于 now 的记录。
 */
internal fun buildHomeNoteSummary(
    rhythm: RhythmSource,
    clock: DayClockModel,
    nowMillis: Long,
    zone: ZoneId,
): HomeNoteSummary {
    // The range is half-open and also capped at now. With dayStart 0 and dayEnd 86_400_000, a time
    // equal to dayEnd is excluded, and so is a time later today that is still after now.
    fun inTodayUntilNow(dayStart: Long, dayEnd: Long, now: Long, time: Long): Boolean {
        return time in dayStart until dayEnd && time <= now
    }

    val last = clock.lastFeed
    // A feed counts as live only when the running breast session's start equals the clock's
    // last-feed start. A live session paired with a different last feed leaves this false.
    val isLiveBreast = last != null &&
        rhythm.liveBreastStartMs == last.startMillis
    var brief: HomeNoteFeedBrief? = null
    // The next side alternates from the last breast feed: Left suggests Right and Right suggests
    // Left. An unknown side, a bottle feed, a live session or no feed at all gives no suggestion.
    val nextSide =
        if (isLiveBreast || last == null || last.kind != ClockFeedKind.Breast) {
            null
        } else {
            when (last.side) {
                ClockFeedSide.Left -> NextBreastSide.Right
                ClockFeedSide.Right -> NextBreastSide.Left
                null -> null
            }
        }
    // No brief is looked up for a live session. FeedDetail then takes its null-brief path and
    // falls back to the timeline.
    if (last != null && !isLiveBreast) {
        // 在近窗口记录里找与上一次喂奶同类型、同开始时间的那条
        val match = rhythm.recent.firstOrNull { (_, d) ->
            val kindMatches = when (last.kind) {
                ClockFeedKind.Breast -> d is BreastRecordData
                ClockFeedKind.Bottle -> d is BottleRecordData
            }
            kindMatches && feedingStartMillis(d) == last.startMillis
        }
        // Per-side seconds are clamped at zero and then integer-divided into minutes. For example,
        // 150 s gives 2 and 59 s gives 0, and FeedDetail hides a side whose value is 0.
        when (val data = match?.second) {
            is BreastRecordData ->
                brief = HomeNoteFeedBrief.Breast(
                    data.leftDuration.coerceAtLeast(0) / 60,
                    data.rightDuration.coerceAtLeast(0) / 60,
                )
            is BottleRecordData ->
                brief = HomeNoteFeedBrief.Bottle(data.bottleType, data.amountMl)
            else -> Unit
        }
    }

    // 睡眠状态：在睡 > 睡醒（取近窗口里最晚 endTime ≤ now）> 无
    val liveSleepStart = rhythm.liveSleepStartMs
    // Sleep state is chosen in priority order: a live sleep, then the latest finished sleep, then
    // None.
    val sleep = when {
        // For a live sleep, liveSleepDurationSec is used when present. Otherwise the duration is
        // now minus start, clamped at zero. For example, a start at 10:00 and now at 10:45:30
        // gives 2730 s, which is 45 min.
        liveSleepStart != null ->
            HomeNoteSleepState.Sleeping(
                liveSleepStart,
                ((rhythm.liveSleepDurationSec
                    ?: ((nowMillis - liveSleepStart).coerceAtLeast(0L) / 1000L).toInt())
                    / 60).coerceAtLeast(0),
            )
        else -> {
            // Long.MIN_VALUE marks that no finished sleep was found. Records ending after now are
            // skipped, and the loop keeps the latest endTime.
            var lastWakeMs = Long.MIN_VALUE
            rhythm.recent.forEach { (_, d) ->
                if (d is SleepRecordData && d.endTime <= nowMillis && d.endTime > lastWakeMs) {
                    lastWakeMs = d.endTime
                }
            }
            if (lastWakeMs == Long.MIN_VALUE) {
                HomeNoteSleepState.None
            } else {
                // For example, a wake at 09:00 with now at 10:30 gives 5_400_000 ms, which is 90
                // min.
                HomeNoteSleepState.Awake(lastWakeMs, ((nowMillis - lastWakeMs) / 60_000L).toInt().coerceAtLeast(0))
            }
        }
    }

    // 今日汇总：近窗口内今天的喂奶 + 尿布
    val zdt = Instant.ofEpochMilli(nowMillis).atZone(zone)
    val today = zdt.toLocalDate()
    // The day bounds come from the zone's start of day, not from adding 24 h, so a day that is 23
    // or 25 hours long keeps correct edges.
    val dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli()
    val dayEnd = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    var feedCount = 0
    var breastSec = 0
    var bottleMl = 0
    var diapers = 0
    // Feeds are dated by their start time and diapers by the entry time. A feed whose start is
    // null is skipped, and negative durations or amounts add nothing.
    rhythm.recent.forEach { (e, d) ->
        when (d) {
            is BreastRecordData -> {
                val t = feedingStartMillis(d)
                if (t != null && inTodayUntilNow(dayStart, dayEnd, nowMillis, t)) {
                    feedCount += 1
                    breastSec += (d.leftDuration + d.rightDuration).coerceAtLeast(0)
                }
            }
            is BottleRecordData -> {
                val t = feedingStartMillis(d)
                if (t != null && inTodayUntilNow(dayStart, dayEnd, nowMillis, t)) {
                    feedCount += 1
                    bottleMl += d.amountMl.coerceAtLeast(0)
                }
            }
            is DiaperRecordData ->
                if (inTodayUntilNow(dayStart, dayEnd, nowMillis, e.time)) diapers += 1
            else -> Unit
        }
    }
    val liveBreastStart = rhythm.liveBreastStartMs
    // A running breast session that has no source id yet adds one feed, because it has no record
    // in recent. A session that has a source id is left to the loop above.
    if (liveBreastStart != null && rhythm.liveBreastSourceId == null && inTodayUntilNow(dayStart, dayEnd, nowMillis, liveBreastStart)) {
        feedCount += 1
    }

    // Breast seconds are summed first and divided once. For example, 90 s + 90 s gives 3 min,
    // where dividing each record first would give 2.
    return HomeNoteSummary(
        nextBreastSide = nextSide,
        isLiveBreast = isLiveBreast,
        sleep = sleep,
        today = HomeNoteTodayTotals(feedCount, breastSec / 60, bottleMl, diapers),
        lastFeedBrief = brief,
    )
}

@Composable
fun HomeNote(
    state: HomeUiState,
    nowMillis: Long,
    modifier: Modifier = Modifier,
    animateIn: Boolean = false,
) {
    val palette = LocalAppPalette.current
    // The summary is recomputed on each composition. It is cheap, and it must follow nowMillis.
    val summary = buildHomeNoteSummary(state.rhythm, state.clock, nowMillis, state.zone)
    // The card Column comes before Tape inside the Box, so the tape is drawn on top of the card.
    Box(
        modifier = modifier
            .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 10.dp) // 胶带探出空间
            // 入场动画仅在 animateIn 时启用
            .then(if (animateIn) Modifier.slapIn(0, -5f, 0, 50, 380) else Modifier)
            .graphicsLayer { rotationZ = -1.2f }, // 便签微微倾斜
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .sketchCard(palette.surface, palette.ink, 6.dp, 3)
                .padding(start = 15.dp, top = 13.dp, end = 15.dp, bottom = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 两列中间的虚分割线，位置按两列权重比例；高度由行内容撑开。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // The columns' 10 dp paddings sit on either side of the weight boundary,
                        // so the line falls in the middle of the gap. For example, a 232 px row
                        // puts it at about 142 px.
                        val x = size.width * (LEFT_COL_WEIGHT / (LEFT_COL_WEIGHT + RIGHT_COL_WEIGHT))
                        val endPad = 2.dp.toPx()
                        // When the row is shorter than twice the end inset, nothing is drawn, so
                        // an inverted segment never appears.
                        if (size.height > endPad * 2) {
                            drawLine(
                                color = palette.line,
                                start = Offset(x = x, y = endPad),
                                end = Offset(x = x, y = size.height - endPad),
                                strokeWidth = 1.4.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    intervals = floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                ),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                FeedColumn(
                    state = state,
                    summary = summary,
                    nowMillis = nowMillis,
                    modifier = Modifier
                        .weight(LEFT_COL_WEIGHT)
                        .padding(end = 10.dp),
                )
                SleepColumn(
                    sleep = summary.sleep,
                    zone = state.zone,
                    animateIn = animateIn,
                    modifier = Modifier
                        .weight(RIGHT_COL_WEIGHT)
                        .padding(start = 10.dp),
                )
            }
            // When hasAny is false, the strip and its dashed rule are both left out.
            if (summary.today.hasAny) {
                TodayTotalsStrip(summary.today)
            }
        }
        // 胶带贴在便签左上沿；夜间不透明度略高
        Tape(
            color = palette.mustard.copy(alpha = if (palette.night) 0.70f else 0.60f),
            modifier = Modifier
                .then(if (animateIn) Modifier.tapeIn(450) else Modifier)
                .offset(x = 28.dp, y = (-10).dp)
                .size(width = 78.dp, height = 22.dp)
                .graphicsLayer { rotationZ = -4f },
        )
    }
}

@Composable
private fun FeedColumn(
    state: HomeUiState,
    summary: HomeNoteSummary,
    nowMillis: Long,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // This reads the same lastFeed that buildHomeNoteSummary used, so the elapsed time, the brief
    // and the badge all describe one feed.
    val last = state.clock.lastFeed
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight with fill = false lets the label shrink, so the badge keeps room on a
            // narrow row.
            Text(
                text = stringResource(R.string.home_since_last_feed),
                modifier = Modifier.weight(1f, fill = false),
                color = palette.ink2,
                fontSize = 13.sp,
                maxLines = 1,
            )
            // The badge shows the live feed first. The else branch is reached only when
            // nextBreastSide is Right.
            if (summary.isLiveBreast || summary.nextBreastSide != null) {
                Text(
                    text = when {
                        summary.isLiveBreast -> stringResource(R.string.home_note_feeding_now)
                        summary.nextBreastSide == NextBreastSide.Left -> stringResource(R.string.home_note_next_left)
                        else -> stringResource(R.string.home_note_next_right)
                    },
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .testTag("home_note_next_side")
                        .graphicsLayer { rotationZ = -2f }
                        .background(palette.coral.copy(alpha = 0.09f), RoundedCornerShape(5.dp))
                        .border(width = 1.3.dp, color = palette.coral, shape = RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 1.5.dp),
                    color = palette.coral,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
        // A start time later than now gives a negative difference. It becomes null and shows the
        // same placeholder as having no feed.
        val elapsed = last?.let { (nowMillis - it.startMillis).takeIf { diff -> diff >= 0 } }
        FeedElapsedLine(elapsedMs = elapsed)
        FeedDetail(state = state, feed = last, brief = summary.lastFeedBrief)
    }
}

@Composable
private fun SleepColumn(
    sleep: HomeNoteSleepState,
    zone: ZoneId,
    animateIn: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // Only Sleeping picks the moon. Awake and None both show the sun.
    val sleeping = sleep is HomeNoteSleepState.Sleeping
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // 小贴图压在块右上角
        Illustration(
            kind = if (sleeping) IllustrationKind.Moon else IllustrationKind.Sun,
            size = 28.dp,
            // 夜间给贴图着 mustard 色，白天用贴图原色
            fillColor = if (palette.night) palette.mustard else null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 2.dp, y = (-4).dp)
                .then(if (animateIn) Modifier.popIn(550, 6f) else Modifier)
                .graphicsLayer { rotationZ = 6f },
        )
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 28 dp end padding matches the illustration size.
            Text(
                text = stringResource(if (sleeping) R.string.home_note_sleeping else R.string.home_note_awake),
                // 右侧留出贴图宽度，避免状态词被贴图压住
                modifier = Modifier.padding(end = 28.dp),
                color = palette.ink2,
                fontSize = 13.sp,
            )
            // 入睡 / 醒来至今的时长
            SleepElapsedLine(state = sleep, modifier = Modifier.padding(top = 4.dp))
            // 入睡 / 醒来的时刻
            Text(
                text = when (sleep) {
                    is HomeNoteSleepState.Sleeping ->
                        stringResource(R.string.home_note_slept_at, formatHm(sleep.startMillis, zone))
                    is HomeNoteSleepState.Awake ->
                        stringResource(R.string.home_note_woke_at, formatHm(sleep.wokeAtMillis, zone))
                    // None means no live sleep and no finished sleep ending by now in the recent
                    // window.
                    HomeNoteSleepState.None -> stringResource(R.string.home_note_no_sleep)
                },
                modifier = Modifier.padding(top = 6.dp),
                color = palette.ink2,
                fontSize = 12.sp,
                lineHeight = 15.5.sp,
            )
        }
    }
}

/** 左列大号时间：无喂次显示破折号，有喂次显示上一次喂奶开始至今的时长。 */
@Composable
private fun FeedElapsedLine(elapsedMs: Long?) {
    // A null value covers both "no feed" and "start is in the future".
    if (elapsedMs == null) {
        // 还没有喂奶记录：破折号占位
        DashPlaceholder(size = 48.sp, lineHeight = 45.6.sp, modifier = Modifier.padding(top = 4.dp))
        return
    }
    // Integer minutes truncate. For example, 119_999 ms gives 1.
    val totalMin = elapsedMs / 60_000L
    // From 60 minutes up, the time switches to hours and minutes in smaller type. For example, 125
    // gives 2h 05m, while 59 stays as 59m.
    if (totalMin >= 60) {
        ElapsedHoursMinutes(
            totalMin = totalMin,
            numberSize = 40.sp,
            lineHeight = 38.sp,
            unitSize = 15.sp,
            unitStartPad = 2.dp,
            hourUnitEndPad = 4.dp,
            bottomPad = 5.dp,
            modifier = Modifier.padding(top = 4.dp),
        )
    } else {
        ElapsedMinutesOnly(
            minutes = totalMin,
            numberSize = 48.sp,
            lineHeight = 45.6.sp,
            unitSize = 16.sp,
            startPad = 3.dp,
            bottomPad = 6.dp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun SleepElapsedLine(state: HomeNoteSleepState, modifier: Modifier = Modifier) {
    // The minutes come straight from the summary and are not recomputed from a clock here.
    val minutes = when (state) {
        is HomeNoteSleepState.Sleeping -> state.elapsedMinutes.toLong()
        is HomeNoteSleepState.Awake -> state.elapsedMinutes.toLong()
        HomeNoteSleepState.None -> null
    }
    if (minutes == null) {
        DashPlaceholder(size = 34.sp, lineHeight = 32.3.sp, modifier = modifier)
        return
    }
    // The same 60-minute split as the feed line applies, with smaller sizes for the narrower right
    // column.
    if (minutes >= 60) {
        ElapsedHoursMinutes(
            totalMin = minutes,
            numberSize = 28.sp,
            lineHeight = 26.6.sp,
            unitSize = 13.sp,
            unitStartPad = 1.dp,
            hourUnitEndPad = 2.dp,
            bottomPad = 3.dp,
            modifier = modifier,
        )
    } else {
        ElapsedMinutesOnly(
            minutes = minutes,
            numberSize = 38.sp,
            lineHeight = 36.1.sp,
            unitSize = 14.5.sp,
            startPad = 2.dp,
            bottomPad = 5.dp,
            modifier = modifier,
        )
    }
}

@Composable
private fun DashPlaceholder(size: TextUnit, lineHeight: TextUnit, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    // The placeholder uses the same number style and trimToLineBox as the digits, so the row
    // height stays the same when a value appears.
    Text(
        text = "\u2014",
        modifier = modifier.trimToLineBox(size),
        style = scrapNumStyle(size, palette.ink).copy(lineHeight = lineHeight),
    )
}

@Composable
private fun ElapsedMinutesOnly(
    minutes: Long,
    numberSize: TextUnit,
    lineHeight: TextUnit,
    unitSize: TextUnit,
    startPad: Dp,
    bottomPad: Dp,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // Bottom alignment together with the unit's bottomPad sets the small unit text against the
    // base of the large digits.
    Row(
        modifier = modifier.trimToLineBox(numberSize),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        RollingNumber(
            value = minutes.toString(),
            style = scrapNumStyle(numberSize, palette.ink).copy(lineHeight = lineHeight),
        )
        UnitLabel(stringResource(R.string.unit_m_short), unitSize, startPad, 0.dp, bottomPad)
    }
}

@Composable
private fun ElapsedHoursMinutes(
    totalMin: Long,
    numberSize: TextUnit,
    lineHeight: TextUnit,
    unitSize: TextUnit,
    unitStartPad: Dp,
    hourUnitEndPad: Dp,
    bottomPad: Dp,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val style = scrapNumStyle(numberSize, palette.ink).copy(lineHeight = lineHeight)
    Row(
        modifier = modifier.trimToLineBox(numberSize),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The hours value is unbounded, while the minutes are zero-padded to two digits. For
        // example, 125 gives "2" and "05", and 1500 gives "25" and "00".
        RollingNumber(
            value = (totalMin / 60).toString(),
            style = style,
        )
        UnitLabel(stringResource(R.string.unit_h_short), unitSize, unitStartPad, hourUnitEndPad, bottomPad)
        RollingNumber(
            value = (totalMin % 60).toString().padStart(2, '0'),
            style = style,
        )
        UnitLabel(stringResource(R.string.unit_m_short), unitSize, unitStartPad, 0.dp, bottomPad)
    }
}

@Composable
private fun UnitLabel(
    text: String,
    fontSize: TextUnit,
    startPad: Dp,
    endPad: Dp,
    bottomPad: Dp,
) {
    val palette = LocalAppPalette.current
    // Unit labels use the lighter ink2 colour at their own size, with no number style.
    Text(
        text = text,
        modifier = Modifier.padding(start = startPad, end = endPad, bottom = bottomPad),
        color = palette.ink2,
        fontSize = fontSize,
    )
}

/** 奶瓶喂奶的第二层文字：有奶量时为「时刻 类型 · 量ml」，否则为「时刻 类型」。 */
internal fun homeNoteBottleLine(clock: String, label: String, amountMl: Int): String =
    if (amountMl > 0) "$clock $label · ${amountMl}ml" else "$clock $label"

/** 左列第二层：上一次喂奶的时刻与简要信息（时长 / 奶量）。 */
@Composable
private fun FeedDetail(state: HomeUiState, feed: LastFeed?, brief: HomeNoteFeedBrief?) {
    val palette = LocalAppPalette.current
    // With no last feed, only the placeholder sentence is shown.
    if (feed == null) {
        Text(
            text = stringResource(R.string.home_no_feed_yet),
            modifier = Modifier.padding(top = 6.dp),
            color = palette.ink2,
            fontSize = 12.sp,
            lineHeight = 15.5.sp,
        )
        return
    }
    // The same start time that matched the brief is used as the clock text.
    val clock = formatHm(feed.startMillis, state.zone)
    val detail = when (brief) {
        is HomeNoteFeedBrief.Breast -> {
            val kindLabel = stringResource(R.string.record_short_breast)
            // Both sides over 0 min shows both, one side shows only that side, and neither (each
            // under a minute) shows just the kind label.
            val durations = when {
                brief.leftMin > 0 && brief.rightMin > 0 ->
                    stringResource(R.string.home_note_breast_sides_compact, brief.leftMin, brief.rightMin)
                brief.leftMin > 0 ->
                    stringResource(R.string.home_note_breast_left_compact, brief.leftMin)
                brief.rightMin > 0 ->
                    stringResource(R.string.home_note_breast_right_compact, brief.rightMin)
                else -> null
            }
            if (durations != null) "$clock $kindLabel · $durations" else "$clock $kindLabel"
        }
        is HomeNoteFeedBrief.Bottle -> {
            // rememberUiCopy is called only in the bottle branch, the one that needs the bottle
            // type label.
            val copy = rememberUiCopy()
            homeNoteBottleLine(
                clock,
                bottleTypeLabel(brief.bottleType, copy),
                brief.amountMl,
            )
        }
        // With no brief, the first breast or bottle timeline entry with the same start time
        // supplies the phrase. When the timeline or the entry is missing, only the feed kind is
        // shown.
        null -> {
            // 没有简要信息时，从时间线里同一时刻的喂奶条目取描述；找不到则只显示类型
            val entry = state.timeline?.sections?.asSequence()
                ?.flatMap { it.entries.asSequence() }
                ?.firstOrNull {
                    (it.typeKey == "breast" || it.typeKey == "bottle") &&
                        it.timeMillis == feed.startMillis
                }
            when (entry) {
                null -> {
                    val typeLabel = when (feed.kind) {
                        ClockFeedKind.Breast -> stringResource(R.string.record_short_breast)
                        ClockFeedKind.Bottle -> stringResource(R.string.record_short_bottle)
                    }
                    "$clock $typeLabel"
                }
                else -> buildString {
                    append(clock)
                    append(' ')
                    append(entry.phrase)
                    val desc = entry.phraseDesc
                    // The description and its separator are appended only when the description is
                    // non-empty.
                    if (!desc.isNullOrEmpty()) {
                        append(" · ")
                        append(desc)
                    }
                }
            }
        }
    }
    Text(
        text = detail,
        modifier = Modifier.padding(top = 6.dp),
        color = palette.ink2,
        fontSize = 12.sp,
        lineHeight = 15.5.sp,
    )
}

/** 仅当日有记录才出现；行内横排：左圆点·喂奶信息（溢出省略）· 右圆点·尿布数。 */
@Composable
private fun TodayTotalsStrip(totals: HomeNoteTodayTotals) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // The Canvas is 1.2 dp tall and the stroke width equals its height, so the dashed rule fills
    // the box.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 9.dp, bottom = 7.dp)
            .height(1.2.dp),
    ) {
        val y = size.height / 2f
        drawLine(
            color = palette.line,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
            ),
        )
    }
    // Parts that are zero are dropped. For example, 5 feeds, 0 breast minutes and 120 ml give the
    // count phrase followed by " · 120 ml".
    val feedText = buildList {
        add(stringResource(R.string.home_note_today_feed_count, totals.feedCount))
        if (totals.breastMinutes > 0) add(formatSpokenMinutes(totals.breastMinutes.toLong(), copy))
        if (totals.bottleMl > 0) add("${totals.bottleMl} ml")
    }.joinToString(" · ")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted left row takes the leftover width and ellipsizes its text. The diaper row
        // keeps its natural width, so its count is never cut.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .background(palette.coral, CircleShape),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text = feedText,
                color = palette.ink2,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .background(palette.mustard, CircleShape),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text = stringResource(R.string.home_note_today_diaper_count, totals.diaperCount),
                color = palette.ink2,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
