/*
 * Turns recent care records into a rhythm-bar model one day long and lays its markers out in
 * pixels. buildRhythm first checks the window against rhythmScroll. It then walks the records,
 * turning each into a clipped sleep or walk span, a feeding or diaper mark, and a per-day track
 * mark, and adds the live sessions from RhythmSource on top. Positions are stored as fractions of
 * the window; layoutRhythmTrack later turns track-mark fractions into pixels and spreads crowded
 * ones apart. The scroll helpers convert between a drag translation and a window start, and the
 * caption, aligned-day and clock-mark helpers describe whatever window is shown.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.ui.stats.statsWall
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/** 相邻标记的最小间距（dp），小于此值时互相推开。 */
const val RHYTHM_MARK_MIN_GAP_DP = 13f

/** 避让时标记离原位置的最大水平偏移（dp）。 */
const val RHYTHM_MARK_MAX_SHIFT_DP = 12f

/** 现在像素与标记像素的安全距（dp）：避免标记压到"现在"指针。 */
const val RHYTHM_NOW_WALL_DP = 7.5f

/** 标记避让的迭代轮数。 */
private const val RHYTHM_RELAX_ITERATIONS = 32

/** 尿布类型到节奏条标记种类的映射。 */
fun rhythmDiaperKind(diaperType: String): RhythmMarkKind = when (diaperType) {
    "pee" -> RhythmMarkKind.DiaperPee
    "poop" -> RhythmMarkKind.DiaperPoop
    "mixed" -> RhythmMarkKind.DiaperMixed
    else -> error("未知尿布类型: $diaperType")
}

/**
 * 记录是否保留给节奏条：睡眠 / 散步看结束时间，母乳看开始时间，其余看显示时间。
 *
 * @param cutoffMillis 保留的时间下限。
 */
fun keptForRhythm(trace: TraceEntity, data: RecordData, cutoffMillis: Long): Boolean = when (data) {
    is SleepRecordData -> rhythmSleepWall(data).second > cutoffMillis
    is BreastRecordData -> rhythmBreastStart(data) >= cutoffMillis
    is WalkRecordData -> rhythmWalkWall(data).second > cutoffMillis
    else -> displayTimeMillis(trace, data) >= cutoffMillis
}

// 睡眠的墙钟区间；有时长时交给 statsWall 计算。
private fun rhythmSleepWall(data: SleepRecordData): Pair<Long, Long> =
    if (data.durationSec > 0) statsWall(data.startTime, data.endTime, data.durationSec, "睡眠")
    else {
        // With no positive duration, a positive startTime is used as is; otherwise start falls
        // back to endTime minus the duration, which equals endTime when the duration is zero.
        val start = data.startTime.takeIf { it > 0L } ?: (data.endTime - data.durationSec * 1000L)
        start to data.endTime
    }

/**
 * A negative walk duration throws IllegalStateException before any interval is built; a positive
 * one goes to statsWall, and zero falls through to the startTime/endTime fallback below.
 */
private fun rhythmWalkWall(data: WalkRecordData): Pair<Long, Long> {
    check(data.durationSec >= 0) { "散步时长不能为负" }
    return if (data.durationSec > 0) statsWall(data.startTime, data.endTime, data.durationSec, "散步")
    else {
        val start = data.startTime.takeIf { it > 0L } ?: (data.endTime - data.durationSec * 1000L)
        start to data.endTime
    }
}

// 母乳的开始时间；无时长时取 startTime，缺失则退回 endTime。
private fun rhythmBreastStart(data: BreastRecordData): Long {
    // Left and right durations are summed and passed to statsWall as one duration; only the first
    // element of the returned pair, the start, is used.
    val duration = data.leftDuration + data.rightDuration
    return if (duration > 0) statsWall(data.startTime, data.endTime, duration, "母乳").first
    else data.startTime.takeIf { it > 0L } ?: data.endTime
}

/**
 * 构建节奏条：睡眠 / 散步色段、喂奶 / 尿布标记、分天轨标记与窗口内睡眠总量。
 * 窗口长度取自 [rhythmScroll]，[windowStartMillis] 必须在其可拖范围内。
 */
fun buildRhythm(
    source: RhythmSource,
    nowMillis: Long,
    zone: ZoneId,
    windowStartMillis: Long,
): RhythmModel {
    // The window length always comes from today's local day length, so on a daylight-saving change
    // day every window is 23 or 25 hours, not 24.
    val scroll = rhythmScroll(nowMillis, zone)
    check(windowStartMillis in scroll.minStartMillis..scroll.maxStartMillis) { "节奏条窗口越界: $windowStartMillis" }
    val windowEndMillis = windowStartMillis + scroll.durationMillis
    val windowDurationMillis = windowEndMillis - windowStartMillis
    check(windowDurationMillis > 0) { "节奏条窗口长度非法: $windowStartMillis..$windowEndMillis" }
    val spans = ArrayList<RhythmSpan>()
    val walkSpans = ArrayList<RhythmSpan>()
    var sleepTotal = 0L
    val feedingMarks = ArrayList<RhythmMark>()
    val trackMarks = ArrayList<RhythmTrackMark>()

    // 进行中的记录单独绘制，历史里同 id 的记录跳过。
    val liveIds = mutableSetOf<UUID>()
    // An id is added only when both the live start and its source id are non-null; a live session
    // without a source id is still drawn below, and its history copy is not skipped.
    source.liveSleepStartMs?.let { source.liveSleepSourceId?.let(liveIds::add) }
    source.liveWalkStartMs?.let { source.liveWalkSourceId?.let(liveIds::add) }
    source.liveBreastStartMs?.let { source.liveBreastSourceId?.let(liveIds::add) }

    // Records in source.recent are visited in their given order; the order does not matter because
    // track marks are sorted before return and spans and marks are only appended.
    for ((entity, data) in source.recent) {
        if (entity.id in liveIds) continue
        when (data) {
            is SleepRecordData -> {
                val (sleepStart, sleepEnd) = rhythmSleepWall(data)
                rhythmAddSpan(
                    nowMillis,
                    windowEndMillis,
                    windowStartMillis,
                    windowDurationMillis,
                    sleepStart,
                    sleepEnd,
                    spans,
                )
                // sleepTotal accumulates only the share of each sleep that falls inside the window
                // and before now, so sleeps entirely outside it add zero.
                sleepTotal += rhythmAddSleepTotal(
                    nowMillis,
                    windowEndMillis,
                    windowStartMillis,
                    sleepStart,
                    sleepEnd,
                    data.durationSec,
                )
            }
            is WalkRecordData -> {
                val (walkStart, walkEnd) = rhythmWalkWall(data)
                rhythmAddSpan(
                    nowMillis,
                    windowEndMillis,
                    windowStartMillis,
                    windowDurationMillis,
                    walkStart,
                    walkEnd,
                    walkSpans,
                )
            }
            is BreastRecordData -> {
                // Track marks are added even when the time lies outside the window, carrying an
                // unclamped fraction; only the bar marks in feedingMarks are limited to the
                // window.
                val start = rhythmBreastStart(data)
                if (rhythmInWindow(windowStartMillis, windowEndMillis, start)) {
                    feedingMarks += RhythmMark(
                        rhythmFrac(windowStartMillis, windowDurationMillis, start),
                        RhythmMarkKind.Breast,
                    )
                }
                rhythmAddTrackMark(
                    zone,
                    trackMarks,
                    nowMillis,
                    windowStartMillis,
                    windowDurationMillis,
                    start,
                    RhythmMarkKind.Breast,
                )
            }
            is BottleRecordData -> {
                // A bottle record with no feeding start is skipped entirely: no bar mark and no
                // track mark.
                val start = feedingStartMillis(data) ?: continue
                if (rhythmInWindow(windowStartMillis, windowEndMillis, start)) {
                    feedingMarks += RhythmMark(
                        rhythmFrac(windowStartMillis, windowDurationMillis, start),
                        RhythmMarkKind.Bottle,
                    )
                }
                rhythmAddTrackMark(
                    zone,
                    trackMarks,
                    nowMillis,
                    windowStartMillis,
                    windowDurationMillis,
                    start,
                    RhythmMarkKind.Bottle,
                )
            }
            is DiaperRecordData -> {
                // An unknown diaper type throws from rhythmDiaperKind, which aborts the whole
                // build rather than dropping the one record.
                val kind = rhythmDiaperKind(data.diaperType)
                if (rhythmInWindow(windowStartMillis, windowEndMillis, entity.time)) {
                    feedingMarks += RhythmMark(
                        rhythmFrac(windowStartMillis, windowDurationMillis, entity.time),
                        kind,
                    )
                }
                rhythmAddTrackMark(
                    zone,
                    trackMarks,
                    nowMillis,
                    windowStartMillis,
                    windowDurationMillis,
                    entity.time,
                    kind,
                )
            }
            // 其余记录类型不入节奏条。
            else -> Unit
        }
    }

    // 进行中的睡眠：色段画到现在。
    source.liveSleepStartMs?.let { sleepStart ->
        rhythmAddSpan(
            nowMillis,
            windowEndMillis,
            windowStartMillis,
            windowDurationMillis,
            sleepStart,
            nowMillis,
            spans,
        )
        // The live sleep interval runs from its start to now, while the prorated amount uses the
        // stored liveSleepDurationSec; a missing value throws IllegalStateException.
        val liveDuration = checkNotNull(source.liveSleepDurationSec) { "进行中睡眠缺少实际时长" }
        sleepTotal += rhythmAddSleepTotal(
            nowMillis,
            windowEndMillis,
            windowStartMillis,
            sleepStart,
            nowMillis,
            liveDuration,
        )
    }
    // 进行中的散步：色段画到现在。
    source.liveWalkStartMs?.let { walkStart ->
        rhythmAddSpan(
            nowMillis,
            windowEndMillis,
            windowStartMillis,
            windowDurationMillis,
            walkStart,
            nowMillis,
            walkSpans,
        )
    }
    // A live breast session becomes a mark at its start time, exactly like a finished breast
    // record.
    source.liveBreastStartMs?.let { liveStart ->
        if (rhythmInWindow(windowStartMillis, windowEndMillis, liveStart)) {
            feedingMarks += RhythmMark(
                rhythmFrac(windowStartMillis, windowDurationMillis, liveStart),
                RhythmMarkKind.Breast,
            )
        }
        rhythmAddTrackMark(
            zone,
            trackMarks,
            nowMillis,
            windowStartMillis,
            windowDurationMillis,
            liveStart,
            RhythmMarkKind.Breast,
        )
    }

    // 未裁剪的"现在"位置，可落在 [0,1] 之外。
    val latestNowFraction = rhythmRawFrac(
        windowStartMillis,
        windowDurationMillis,
        nowMillis,
    )
    // nowFraction is null when now lies outside the window (for example after scrolling back a
    // day), while latestNowFraction keeps the raw value for layoutRhythmTrack.
    val nowFraction = if (windowStartMillis <= nowMillis && nowMillis <= windowEndMillis) {
        rhythmFrac(windowStartMillis, windowDurationMillis, nowMillis)
    } else null
    // Track marks are sorted by fraction, then by kind ordinal, so marks at the same moment keep a
    // fixed order between builds.
    return RhythmModel(
        windowStartMillis,
        windowEndMillis,
        spans,
        walkSpans,
        feedingMarks,
        nowFraction,
        sleepTotal,
        trackMarks.sortedWith(compareBy<RhythmTrackMark> { it.frac }.thenBy { it.kind.ordinal }),
        latestNowFraction,
    )
}

// 窗口内相对位置，裁到 [0,1]。
private fun rhythmFrac(windowStartMillis: Long, windowDurationMillis: Long, wall: Long): Float =
    rhythmRawFrac(windowStartMillis, windowDurationMillis, wall).coerceIn(0f, 1f)

// 分天轨标记：附带所在日的起止位置与是否晚于现在。
private fun rhythmAddTrackMark(
    zone: ZoneId,
    out: MutableList<RhythmTrackMark>,
    nowMillis: Long,
    windowStartMillis: Long,
    windowDurationMillis: Long,
    wall: Long,
    kind: RhythmMarkKind,
) {
    // The day bounds come from local midnights, so a mark's day is 23 or 25 hours on a
    // daylight-saving change; the bound fractions may fall outside [0,1] when that day is only
    // partly visible.
    val day = Instant.ofEpochMilli(wall).atZone(zone).toLocalDate()
    val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    out += RhythmTrackMark(
        frac = rhythmRawFrac(windowStartMillis, windowDurationMillis, wall),
        kind = kind,
        dayStartFrac = rhythmRawFrac(windowStartMillis, windowDurationMillis, start),
        dayEndFrac = rhythmRawFrac(windowStartMillis, windowDurationMillis, end),
        afterNow = wall > nowMillis,
    )
}

// 区间与 [窗口起点, min(现在, 窗口终点)] 取交后加入色段；无交集则不加。
private fun rhythmAddSpan(
    nowMillis: Long,
    windowEndMillis: Long,
    windowStartMillis: Long,
    windowDurationMillis: Long,
    wall: Long,
    conn: Long,
    out: MutableList<RhythmSpan>,
) {
    // Despite the names, start here is the later edge, the interval end capped at now and the
    // window end, and end is the earlier edge, the interval start raised to the window start.
    val start = minOf(conn, minOf(nowMillis, windowEndMillis))
    val end = maxOf(wall, windowStartMillis)
    // An empty or inverted overlap adds nothing, e.g. a sleep ending before the window opens or
    // one starting after now.
    if (start <= end) return
    out += RhythmSpan(
        rhythmFrac(windowStartMillis, windowDurationMillis, end),
        rhythmFrac(windowStartMillis, windowDurationMillis, start),
    )
}

// 按区间落在窗口内的比例折算睡眠时长（秒）。
private fun rhythmAddSleepTotal(
    nowMillis: Long,
    windowEndMillis: Long,
    windowStartMillis: Long,
    wall: Long,
    conn: Long,
    durationSec: Int,
): Long {
    // Example: sleep 22:00–06:00 (28,800,000 ms) with durationSec 25200, window from 00:00 and now
    // after 06:00. The overlap is 21,600,000 ms, so it adds 25200 × 21600000 / 28800000 = 18900 s.
    check(durationSec >= 0) { "睡眠时长不能为负" }
    val start = minOf(conn, minOf(nowMillis, windowEndMillis))
    val end = maxOf(wall, windowStartMillis)
    if (start > end) {
        // The total is the full wall interval; a zero-length interval returns 0 instead of
        // dividing by zero.
        val total = conn - wall
        if (total > 0) return durationSec.toLong() * (start - end) / total
    }
    return 0L
}

/**
 * 把分天轨标记排到像素位置：限制在各自所在的天内、与"现在"指针保持 [nowWall] 的距离，
 * 再迭代推开间距小于 [minGap] 的相邻标记，每个标记最多偏移 [maxShift]。
 */
fun layoutRhythmTrack(
    marks: List<RhythmTrackMark>,
    barWidth: Float,
    rawNowFrac: Float,
    minGap: Float = RHYTHM_MARK_MIN_GAP_DP,
    maxShift: Float = RHYTHM_MARK_MAX_SHIFT_DP,
    nowWall: Float = RHYTHM_NOW_WALL_DP,
): List<PlacedRhythmMark> {
    // Bad sizes or negative spacing parameters throw IllegalStateException; an empty list returns
    // early after those checks.
    check(barWidth > 0f) { "节奏条宽度非法: $barWidth" }
    check(minGap >= 0f && maxShift >= 0f && nowWall >= 0f) { "节奏条避让参数不能为负: minGap=$minGap, maxShift=$maxShift, nowWall=$nowWall" }
    if (marks.isEmpty()) return emptyList()
    // The marks are sorted again here so the neighbour-based relaxation below works even if the
    // caller passes unsorted marks.
    val sorted = marks.sortedWith(compareBy<RhythmTrackMark> { it.frac }.thenBy { it.kind.ordinal })
    val n = sorted.size

    // rawNowFrac is unclamped, so nowX may lie left of 0 or beyond barWidth when now is outside
    // the window.
    val nowX = rawNowFrac * barWidth

    // 每个标记的目标位置与可移动范围：过去的标记不越过现在左侧，未来的标记不越过现在右侧。
    var desired = FloatArray(n); var lo = FloatArray(n); var hi = FloatArray(n)
    for (i in 0 until n) {
        val m = sorted[i]
        val needX = m.frac * barWidth
        var lx = m.dayStartFrac * barWidth
        var hx = maxOf(lx, m.dayEndFrac * barWidth)
        // Past marks may not come within nowWall to the left of the now pointer, and future marks
        // may not come within nowWall to its right. Example: with nowX 200 and nowWall 7.5, a past
        // mark at 198 is held to 192.5.
        if (!m.afterNow) hx = minOf(hx, maxOf(lx, nowX - nowWall))
        else lx = maxOf(lx, minOf(hx, nowX + nowWall))
        // If the now limit pushes the range past the day's end, the range collapses to a single
        // point instead of inverting, so coerceIn never gets lo > hi.
        if (hx < lx) hx = lx
        desired[i] = needX.coerceIn(lx, hx); lo[i] = lx; hi[i] = hx
    }

    val pos = desired.copyOf()
    val pAllow = FloatArray(n); val oAllow = FloatArray(n)
    // Each mark may move at most maxShift from its desired spot and never leave its own lo..hi
    // range; these bounds stay fixed across all iterations.
    for (i in 0 until n) { val w = desired[i]; pAllow[i] = maxOf(lo[i], w - maxShift); oAllow[i] = minOf(hi[i], w + maxShift) }
    val force = FloatArray(n)
    repeat(RHYTHM_RELAX_ITERATIONS + 0) {
        force.fill(0f)
        for (i in 1 until n) {
            val d = pos[i] - pos[i - 1]
            // Each close pair is pushed apart by 45% of the shortfall on each side. Example: with
            // minGap 13, marks at 100 and 105 become 96.4 and 108.6 after one round. A middle mark
            // sums the pushes from both neighbours.
            if (d < minGap) { val by = (minGap - d) * 0.45f; force[i - 1] -= by; force[i] += by }
        }
        // All forces are computed from the previous round's positions before any mark moves, so
        // the result does not depend on sweep direction.
        for (i in 0 until n) pos[i] = (pos[i] + force[i]).coerceIn(pAllow[i], oAllow[i])
    }

    // 推开后仍与前一个标记过近的，标为重叠。
    return List(n) { i ->
        val m = sorted[i]; val nf = m.frac
        // The third argument is true when the mark's unclamped fraction lies in the window; the
        // fourth flags a mark still more than 0.5 short of minGap from its left neighbour after
        // relaxation.
        PlacedRhythmMark(
            pos[i],
            m.kind,
            nf in 0f..1f,
            i > 0 && pos[i] - pos[i - 1] < minGap - 0.5f,
        )
    }
}

/** 可拖范围：窗口起点从前天 0 点到今天 0 点，窗口长度为今天的长度。 */
fun rhythmScroll(nowMillis: Long, zone: ZoneId): RhythmScroll {
    // maxStartMillis is today's local midnight and minStartMillis is the midnight two days
    // earlier, so on ordinary days the drag covers two full windows.
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val end = today.atStartOfDay(zone).toInstant().toEpochMilli()
    val duration = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - end
    check(duration > 0) { "节奏条窗口长度非法: $duration" }
    val earliestStart = today.minusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
    check(earliestStart <= end) { "节奏条可拖范围非法: $earliestStart..$end" }
    return RhythmScroll(earliestStart, end, duration)
}

/** 最大拖动距离：可拖范围折算成页宽的倍数。 */
fun rhythmMaxTranslation(pageWidth: Float, scroll: RhythmScroll): Float {
    check(pageWidth >= 0f) { "节奏条页宽非法: $pageWidth" }
    // Example: with a two-day range and a 24-hour window this returns 2 × pageWidth; it is shorter
    // or longer when the range includes a daylight-saving change.
    return (scroll.maxStartMillis - scroll.minStartMillis).toFloat() / scroll.durationMillis * pageWidth
}

/**
 * Maps a drag translation to a window start: one page width of drag equals one window length
 * backwards from maxStartMillis. The result is clamped, so over-dragging in either direction stays
 * in range.
 */
fun rhythmWindowStart(translationX: Float, pageWidth: Float, scroll: RhythmScroll): Long {
    check(pageWidth > 0f) { "节奏条页宽非法: $pageWidth" }
    check(!translationX.isNaN()) { "节奏条位移非法: $translationX" }
    val range = scroll.maxStartMillis - scroll.minStartMillis
    // toLong truncates toward zero. Example: pageWidth 360, translationX 180, 24-hour window gives
    // 43,200,000 ms ago, a start of yesterday noon.
    val ago = (translationX.toDouble() / pageWidth * scroll.durationMillis)
        .toLong().coerceIn(0L, range)
    return scroll.maxStartMillis - ago
}

/**
 * Inverse of rhythmWindowStart; an out-of-range start is first clamped, and pageWidth 0 yields 0.
 */
fun rhythmTranslationForStart(windowStartMillis: Long, pageWidth: Float, scroll: RhythmScroll): Float {
    check(pageWidth >= 0f) { "节奏条页宽非法: $pageWidth" }
    val clamped = windowStartMillis.coerceIn(scroll.minStartMillis, scroll.maxStartMillis)
    return (scroll.maxStartMillis - clamped).toFloat() / scroll.durationMillis * pageWidth
}

/** 按窗口中点所在日期给出今天 / 昨天 / 日期标题。 */
fun rhythmCaption(
    windowStartMillis: Long,
    windowEndMillis: Long,
    nowMillis: Long,
    zone: ZoneId,
): RhythmCaption {
    check(windowEndMillis > windowStartMillis) { "节奏条窗口长度非法: $windowStartMillis..$windowEndMillis" }
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone)
    val windowDate = Instant.ofEpochMilli(
        windowStartMillis + (windowEndMillis - windowStartMillis) / 2,
    ).atZone(zone).toLocalDate()
    // The date is taken at the window's midpoint, so a window straddling midnight is named after
    // the day holding its larger half. A difference of 0 gives Today, 1 gives Yesterday, and any
    // other value gives Date.
    val daysFromToday = ChronoUnit.DAYS.between(windowDate, today.toLocalDate())
    if (daysFromToday == 0L) return RhythmCaption(RhythmCaptionKind.Today, windowDate.monthValue, windowDate.dayOfMonth)
    if (daysFromToday == 1L) return RhythmCaption(RhythmCaptionKind.Yesterday, windowDate.monthValue, windowDate.dayOfMonth)
    return RhythmCaption(RhythmCaptionKind.Date, windowDate.monthValue, windowDate.dayOfMonth)
}

/** 窗口是否恰好是当地某一整天（0 点到次日 0 点）。 */
fun rhythmAlignedDay(windowStartMillis: Long, windowEndMillis: Long, zone: ZoneId): Boolean {
    // Both ends must fall exactly on local midnight, one calendar day apart; this stays true on
    // 23- or 25-hour days, where the length is not 24 hours.
    val start = Instant.ofEpochMilli(windowStartMillis).atZone(zone)
    val end = Instant.ofEpochMilli(windowEndMillis).atZone(zone)
    return start.toLocalTime() == LocalTime.MIDNIGHT &&
        end.toLocalTime() == LocalTime.MIDNIGHT &&
        end.toLocalDate() == start.toLocalDate().plusDays(1)
}

/** 窗口内每天 0 / 6 / 12 / 18 / 21 点的时钟刻度，按位置排序。 */
fun rhythmClockMarks(windowStartMillis: Long, windowEndMillis: Long, zone: ZoneId): List<RhythmClockMark> {
    check(windowEndMillis > windowStartMillis) { "节奏条窗口长度非法: $windowStartMillis..$windowEndMillis" }
    val duration = (windowEndMillis - windowStartMillis).toFloat()
    // The scan starts one local day before the window start's date and runs through the end's
    // date; only times inside the window survive the filter below.
    val firstDay = Instant.ofEpochMilli(windowStartMillis).atZone(zone).toLocalDate().minusDays(1)
    val lastDay = Instant.ofEpochMilli(windowEndMillis).atZone(zone).toLocalDate()
    val marks = ArrayList<RhythmClockMark>()
    var day = firstDay
    while (!day.isAfter(lastDay)) {
        for (hour in intArrayOf(0, 6, 12, 18, 21)) {
            val millis = day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
            // The range is half-open, so a mark exactly at the window end is dropped and one
            // exactly at the start is kept with fraction 0.
            if (millis in windowStartMillis until windowEndMillis) {
                marks += RhythmClockMark(hour, ((millis - windowStartMillis) / duration).toFloat())
            }
        }
        day = day.plusDays(1)
    }
    return marks.sortedBy(RhythmClockMark::frac)
}

/** 窗口内部（不含两端）每 6 小时一个刻度的位置。 */
fun rhythmHourTicks(windowStartMillis: Long, windowEndMillis: Long, zone: ZoneId) =
    rhythmClockMarks(windowStartMillis, windowEndMillis, zone)
        .filter { it.hour % 6 == 0 && it.frac > 0f && it.frac < 1f }
        .map(RhythmClockMark::frac)

/**
 * Both ends are inclusive, so a record exactly at the window end still gets a bar mark at fraction
 * 1.
 */
private fun rhythmInWindow(windowStartMillis: Long, windowEndMillis: Long, wall: Long) =
    wall in windowStartMillis..windowEndMillis

/**
 * Unclamped position. Example: a time 6 hours before the start of a 24-hour window gives −0.25;
 * computed in double precision before narrowing to Float.
 */
private fun rhythmRawFrac(
    windowStartMillis: Long,
    windowDurationMillis: Long,
    wall: Long,
): Float = ((wall - windowStartMillis).toDouble() / windowDurationMillis).toFloat()
