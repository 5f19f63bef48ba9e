/*
 * Turns decoded care records into the statistics summary for a window of stats days, where a day
 * starts at local midnight or at a configured minute of the day. statsDayAxis and its helpers
 * build consecutive [start, end) millisecond spans in the zone. buildStatsSummaryFromDecoded
 * filters records against the outer bounds, files feeds and sleeps into per-day DayFeedCounts
 * buckets, and turns the totals into bars, tiles, a twelve-bin feeding clock and change texts; the
 * comparison window is the equally long window just before, totalled by prevPeriodTotals. Timed
 * records first get a wall window from statsWall, and their recorded duration is shared out in
 * proportion to how much of that window falls in range or in each day. The remaining functions
 * page the window, format labels and readouts, and decide how the day bars respond to touch.
 */
package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.StatsDayMode
import com.cyvador.bubbook.data.datastore.StatsDayStart
import com.cyvador.bubbook.data.traces.BathRecordData
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.DiaperRecordData
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.MedicineRecordData
import com.cyvador.bubbook.data.traces.PumpRecordData
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TemperatureRecordData
import com.cyvador.bubbook.data.traces.TonicRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.VaccineRecordData
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.data.traces.buildJaundiceChart
import com.cyvador.bubbook.data.traces.isTimer
import com.cyvador.bubbook.ui.home.decodeTraces
import com.cyvador.bubbook.ui.home.displayTimeMillis
import com.cyvador.bubbook.ui.home.formatFeedIntervalMinutes
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.formatDecimal

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/** 统计卡片顶部的「上一页 / 下一页」窗口导航。[delta]: < 0 = 上一页（更早），> 0 = 下一页。 */
fun pagedStatsWindow(
    window: StatsWindow,
    delta: Int,
    today: LocalDate,
    minDate: LocalDate,
): StatsWindow? {
    // A zero step has no page to move to, so it returns null just as a blocked page does; null
    // always means the window stays as it is.
    if (delta == 0) return null
    // 1. 当前窗口的真实 [start, end]
    val (start, end) = when (window.range) {
        StatsRange.TODAY -> today to today
        StatsRange.DAY -> {
            val d = window.selectedDay ?: error("DAY 窗口缺少 selectedDay")
            d to d
        }
        // Rolling ranges always end on the passed today, so the end == today test below stops them
        // from paging forward.
        StatsRange.LAST_7 -> today.minusDays(6) to today
        StatsRange.LAST_30 -> today.minusDays(29) to today
        StatsRange.CUSTOM -> {
            val s = window.customStart ?: error("区间缺少开始日")
            val e = window.customEnd ?: error("区间缺少结束日")
            s to e
        }
    }
    // The page step is the window length in days: LAST_7 gives 7, so delta -1 moves the end back
    // exactly one week, and a three-day CUSTOM window moves three days.
    val span = inclusiveDayCount(start, end).toLong()
    // 2. 翻到最新页后不能再下一页
    if (delta > 0 && end == today) return null
    // 3. 整体平移，不越过今天
    val newEnd0 = end.plusDays(delta * span)
    // Clamping keeps the length but pulls a forward page back so it ends today. Example: a 3-day
    // window ending two days before today, paged with delta 1, would end one day after today; it
    // is pulled back to end today and starts two days earlier, so it shares one day with the old
    // page.
    val newEnd = minOf(newEnd0, today)
    // 4. 不能早于最早可翻的那一天
    if (newEnd.isBefore(minDate)) return null
    val newStart = newEnd.minusDays(span - 1)
    // 5. 把 [newStart, newEnd] 反推成最匹配的 StatsWindow
    return when {
        newEnd == today && span == 1L -> StatsWindow(StatsRange.TODAY)
        newEnd == today && span == 7L -> StatsWindow(StatsRange.LAST_7)
        newEnd == today && span == 30L -> StatsWindow(StatsRange.LAST_30)
        span == 1L -> StatsWindow(StatsRange.DAY, selectedDay = newEnd)
        else -> StatsWindow(StatsRange.CUSTOM, customStart = newStart, customEnd = newEnd)
    }
}

/** 奶瓶类型归入统计的 4 类；未识别的类型算作自定义。 */
fun bottleStatKind(bottleType: String): BottleStatKind = when (bottleType) {
    "奶粉" -> BottleStatKind.Formula
    "水" -> BottleStatKind.Water
    "母乳袋" -> BottleStatKind.Bag
    else -> BottleStatKind.Custom
}

/** 各类奶瓶量的题注；只有一类或没有时不显示。 */
fun bottleTypeCaption(mls: BottleTypeMls, copy: UiCopy): String? {
    // Only kinds with a positive amount get an entry, built from the shared mix-item string with
    // the kind's legend word and its millilitres, in the fixed order formula, water, bag, custom.
    val parts = buildList {
        if (mls.formula > 0) add(copy(R.string.stats_mix_item, copy(R.string.stats_legend_formula), mls.formula))
        if (mls.water > 0) add(copy(R.string.stats_mix_item, copy(R.string.stats_legend_water), mls.water))
        if (mls.bag > 0) add(copy(R.string.stats_mix_item, copy(R.string.stats_legend_bag), mls.bag))
        if (mls.custom > 0) add(copy(R.string.stats_mix_item, copy(R.string.stats_legend_custom), mls.custom))
    }
    // A single entry would only repeat the total, so a caption appears only when two or more kinds
    // are present; zero or one kind gives null.
    return if (parts.size > 1) parts.joinToString(" · ") else null
}

/** 图例中出现的奶瓶类别（量大于 0 的类）。 */
fun bottleLegendKinds(mls: BottleTypeMls): List<BottleStatKind> = buildList {
    // Uses the same positive-amount test and order as bottleTypeCaption, so legend entries line up
    // with caption entries; an all-zero total yields an empty list.
    if (mls.formula > 0) add(BottleStatKind.Formula)
    if (mls.water > 0) add(BottleStatKind.Water)
    if (mls.bag > 0) add(BottleStatKind.Bag)
    if (mls.custom > 0) add(BottleStatKind.Custom)
}

/**
 * Finds the single bar with the strictly highest metric. Empty input, a best value of zero or
 * less, or a tie between two or more bars all give null. Example: metrics 30, 45, 45 give null;
 * 30, 45, 20 give index 1.
 */
private fun feedMostBarIndexOnly(bars: List<DayBar>, metric: (DayBar) -> Int): Int? {
    // best is seeded from the first bar so that negative metrics still compare correctly; the loop
    // then visits that first bar again, which cannot change the maximum.
    var best = bars.iterator().let { if (!it.hasNext()) return null else metric(it.next()) }
    for (bar in bars) {
        val v = metric(bar)
        if (v > best) best = v
    }
    if (best <= 0) return null
    val winners = bars.indices.filter { metric(bars[it]) == best }
    return winners.singleOrNull()
}

/** 喂得最多的那一天；有母乳时只看母乳时长，否则看奶瓶量，并列或为 0 不标注。 */
fun feedMostBarIndex(bars: List<DayBar>): Int? {
    val breastIndex = feedMostBarIndexOnly(bars) { it.breastMinutes }
    // Once any day has breast minutes, the breast result is returned even when a tie makes it
    // null, so bottle amounts never break the tie; bottle amounts decide only when every day has
    // zero breast minutes.
    if (bars.any { b -> b.breastMinutes > 0 }) return breastIndex
    return feedMostBarIndexOnly(bars) { it.bottleMl }
}

/** @return (区间起点毫秒, 区间终点毫秒（不含）) */
fun rangeBounds(
    range: StatsRange,
    nowMillis: Long,
    zone: ZoneId,
    selectedDay: LocalDate? = null,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
    dayStart: StatsDayStart = StatsDayStart(StatsDayMode.Midnight, 0),
): Pair<Long, Long> {
    // Delegates to the day axis so the outer bounds always agree with the per-day spans that
    // buildStatsSummaryFromDecoded builds from the same arguments.
    val axis = statsDayAxis(range, nowMillis, zone, dayStart, selectedDay, customStart, customEnd)
    return axis.start to axis.end
}

/** 区间内每个统计日的时间轴。 */
fun statsDayAxis(
    range: StatsRange,
    nowMillis: Long,
    zone: ZoneId,
    dayStart: StatsDayStart = StatsDayStart(StatsDayMode.Midnight, 0),
    selectedDay: LocalDate? = null,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
): StatsDayAxis {
    // The length comes from rangeDayCount and the first date from the branch below; the two must
    // agree so that, for example, LAST_7 covers the seven stats days ending with the current one.
    val dayCount = rangeDayCount(range, customStart, customEnd)
    val first = when (range) {
        // Rolling ranges anchor on the stats day that contains now, not on the calendar date: with
        // a 06:00 clock boundary at 02:00, that is the previous calendar date.
        StatsRange.TODAY -> statsDayDateContaining(nowMillis, zone, dayStart)
        StatsRange.DAY -> selectedDay ?: error("DAY 必须提供 selectedDay")
        StatsRange.LAST_7 -> statsDayDateContaining(nowMillis, zone, dayStart).minusDays(6)
        StatsRange.CUSTOM -> {
            val s = customStart ?: error("CUSTOM 必须提供 customStart")
            val e = customEnd ?: error("CUSTOM 必须提供 customEnd")
            check(!e.isBefore(s)) { "结束日不能早于开始日" }
            s
        }
        StatsRange.LAST_30 -> statsDayDateContaining(nowMillis, zone, dayStart).minusDays(29)
    }
    return statsDayAxisFrom(first, dayCount, zone, dayStart)
}

/** 包含 [nowMillis] 的统计日（在墙钟日前后各一天中查找）。 */
fun statsDayDateContaining(nowMillis: Long, zone: ZoneId, dayStart: StatsDayStart): LocalDate {
    // Starts from the calendar date of now in the zone and tests that date and its two neighbours
    // against their stats-day spans.
    val wall = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val containing = listOf(wall.minusDays(1), wall, wall.plusDays(1))
        .filter { date ->
            val (start, end) = statsDaySpan(date, zone, dayStart)
            // Half-open test: a moment exactly on a boundary belongs to the stats day that starts
            // there. Example: in Clock mode at 06:00, now at 02:00 on calendar day D matches only
            // D-1, whose span runs from D-1 06:00 to D 06:00.
            nowMillis >= start && nowMillis < end
        }
    // Consecutive spans share their boundaries, so exactly one candidate is expected; any other
    // count stops with an error listing the matches.
    check(containing.size == 1) { "现在落在 ${containing.size} 个统计日: $containing" }
    return containing.single()
}

/**
 * Builds count consecutive stats days from first, each stored with its epoch day and its own
 * [start, end) millis, so a day around a DST change can be 23 or 25 hours long. Used by
 * statsDayAxis and by prevPeriodTotals for the preceding window.
 */
private fun statsDayAxisFrom(
    first: LocalDate,
    count: Int,
    zone: ZoneId,
    dayStart: StatsDayStart,
): StatsDayAxis {
    // Zero or negative counts are rejected before any span is built.
    check(count >= 1) { "统计日天数至少为 1: $count" }
    val spans = ArrayList<StatsDaySpan>(count)
    for (i in 0 until count) {
        val date = first.plusDays(i.toLong())
        val (start, end) = statsDaySpan(date, zone, dayStart)
        spans.add(StatsDaySpan(date.toEpochDay(), start, end))
    }
    return StatsDayAxis(spans)
}

/** @return ([date] 统计日起点毫秒, 次日统计日起点毫秒) */
fun statsDaySpan(date: LocalDate, zone: ZoneId, dayStart: StatsDayStart): Pair<Long, Long> {
    // Each day ends exactly where the next day's boundary begins, so neighbouring spans never
    // overlap or leave gaps.
    val start = statsDayBoundary(date, zone, dayStart)
    val end = statsDayBoundary(date.plusDays(1), zone, dayStart)
    return start to end
}

/** [date] 这一统计日的起点毫秒：午夜模式取 00:00，钟点模式取设定的分钟。 */
fun statsDayBoundary(date: LocalDate, zone: ZoneId, dayStart: StatsDayStart): Long = when (dayStart.mode) {
    // atStartOfDay in java.time gives the first valid local time of the date, so a zone whose
    // clocks skip midnight still gets a boundary.
    StatsDayMode.Midnight -> date.atStartOfDay(zone).toInstant().toEpochMilli()
    StatsDayMode.Clock -> {
        val minuteOfDay = dayStart.minuteOfDay
        // Valid minutes are 0 to 1439; for example 390 becomes 06:30 via 390 / 60 = 6 and 390 % 60
        // = 30.
        check(minuteOfDay in 0..<1440) { "统计日界分钟越界: $minuteOfDay" }
        // ZonedDateTime.of moves a local time that falls in a DST gap later by the length of the
        // gap and picks the earlier offset in an overlap, so the boundary always resolves to one
        // instant.
        ZonedDateTime.of(date, LocalTime.of(minuteOfDay / 60, minuteOfDay % 60), zone).toInstant().toEpochMilli()
    }
}

/**
 * Counts both ends: identical dates give 1, and a start six days before the end gives 7. An end
 * before the start, or more days than an Int holds, stops with an error.
 */
fun inclusiveDayCount(start: LocalDate, end: LocalDate): Int {
    check(!end.isBefore(start)) { "结束日不能早于开始日" }
    val days = ChronoUnit.DAYS.between(start, end) + 1L
    check(days <= Int.MAX_VALUE) { "区间天数溢出: $days" }
    return days.toInt()
}

/**
 * Only windows of up to seven days get tappable day bars: always for LAST_7, for CUSTOM when
 * dayCount is at most 7, and never for single days or LAST_30.
 */
fun statsDayBarsClickable(range: StatsRange, dayCount: Int): Boolean = when (range) {
    StatsRange.TODAY, StatsRange.DAY, StatsRange.LAST_30 -> false
    StatsRange.LAST_7 -> true
    StatsRange.CUSTOM -> dayCount <= 7
}

/**
 * Scrubbing covers the longer windows: LAST_30 always, and CUSTOM from 8 to 31 days. Together with
 * statsDayBarsClickable, a CUSTOM window of 2 to 31 days uses exactly one of the two modes,
 * matching the 2..31 range of showsStatsDayBars.
 */
fun statsDayBarsScrub(range: StatsRange, dayCount: Int): Boolean = when (range) {
    StatsRange.TODAY, StatsRange.DAY, StatsRange.LAST_7 -> false
    StatsRange.CUSTOM -> dayCount in 8..<32
    StatsRange.LAST_30 -> true
}

/** 区间标签：同年写「月/日–月/日」，跨年带上年份。 */
fun statsSpanLabel(start: LocalDate, end: LocalDate): String {
    // Month and day are written without zero padding, and the year is added to both ends only when
    // they fall in different years.
    check(!end.isBefore(start)) { "结束日不能早于开始日" }
    return if (start.year == end.year) {
        "${start.monthValue}/${start.dayOfMonth}–${end.monthValue}/${end.dayOfMonth}"
    } else {
        "${start.year}/${start.monthValue}/${start.dayOfMonth}–${end.year}/${end.monthValue}/${end.dayOfMonth}"
    }
}

/**
 * Window length in stats days; CUSTOM counts both ends through inclusiveDayCount and so rejects an
 * end before the start.
 */
fun rangeDayCount(
    range: StatsRange,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
): Int = when (range) {
    StatsRange.TODAY, StatsRange.DAY -> 1
    StatsRange.LAST_7 -> 7
    StatsRange.CUSTOM -> {
        val s = customStart ?: error("CUSTOM 必须提供 customStart")
        val e = customEnd ?: error("CUSTOM 必须提供 customEnd")
        inclusiveDayCount(s, e)
    }
    StatsRange.LAST_30 -> 30
}

/** 月历最早可选日：有生日取生日（不晚于今天），否则取最早记录所在日。 */
fun statsCalendarMinDate(
    birthday: LocalDate?,
    traces: List<TraceEntity>,
    nowMillis: Long,
    zone: ZoneId,
): LocalDate = statsCalendarMinDateFromDecoded(
    birthday,
    if (birthday == null) decodeTraces(traces) else emptyList(),
    nowMillis,
    zone,
)

/**
 * Works from already decoded records; statsCalendarMinDate decodes only when there is no birthday,
 * because the records are not used otherwise.
 */
fun statsCalendarMinDateFromDecoded(
    birthday: LocalDate?,
    decoded: List<Pair<TraceEntity, RecordData>>,
    nowMillis: Long,
    zone: ZoneId,
): LocalDate {
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    // A birthday after today is pulled back to today, so the calendar always has at least today to
    // offer.
    if (birthday != null) return minOf(birthday, today)
    // Takes the date in the zone of each record's displayTimeMillis; an empty list falls back to
    // today.
    val earliest = decoded.minOfOrNull { (trace, data) ->
        Instant.ofEpochMilli(displayTimeMillis(trace, data)).atZone(zone).toLocalDate()
    } ?: today
    // Records dated in the future cannot push the minimum past today.
    return if (earliest.isAfter(today)) today else earliest
}

/** 解析记录后计算区间统计汇总。 */
fun buildStatsSummary(
    traces: List<TraceEntity>,
    range: StatsRange,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
    selectedDay: LocalDate? = null,
    copy: UiCopy,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
    dayStart: StatsDayStart = StatsDayStart(StatsDayMode.Midnight, 0),
    born: LocalDate? = null,
): StatsSummary = buildStatsSummaryFromDecoded(
    decoded = decodeTraces(traces),
    range = range,
    nowMillis = nowMillis,
    zone = zone,
    selectedDay = selectedDay,
    copy = copy,
    customStart = customStart,
    customEnd = customEnd,
    dayStart = dayStart,
    born = born,
)

/** 已解析数据的统计汇总；调用方应复用 [decodeTraces] 结果，避免重复解析。 */
fun buildStatsSummaryFromDecoded(
    decoded: List<Pair<TraceEntity, RecordData>>,
    range: StatsRange,
    nowMillis: Long,
    zone: ZoneId,
    selectedDay: LocalDate? = null,
    copy: UiCopy,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
    dayStart: StatsDayStart = StatsDayStart(StatsDayMode.Midnight, 0),
    born: LocalDate? = null,
): StatsSummary {
    // The axis fixes both the outer bounds used for filtering and the per-day buckets filled
    // below, so every record that passes the filter is expected to map to one of its days.
    val axis = statsDayAxis(
        range = range,
        nowMillis = nowMillis,
        zone = zone,
        dayStart = dayStart,
        selectedDay = selectedDay,
        customStart = customStart,
        customEnd = customEnd,
    )
    val start = axis.start
    val end = axis.end
    val dayCount = rangeDayCount(range, customStart, customEnd)

    // Interval records (sleep, walk, timed custom) are kept when their statsWall window overlaps
    // the range by any positive amount, even if most of it lies outside; point records are kept
    // when their event moment is in [start, end).
    val inRange = decoded.filter { (trace, data) ->
        when (data) {
            is SleepRecordData -> sleepOverlapsRange(data, start, end)
            is WalkRecordData -> walkOverlapsRange(data, start, end)
            is CustomRecordData -> if (data.isTimer()) customTimerOverlaps(data, start, end)
            else data.time in start until end
            else -> eventTimeMillis(trace, data) in start until end
        }
    }

    // breastMinutes adds the whole minutes of each feed, while breastSeconds keeps exact seconds:
    // two feeds of 90 s give breastMinutes 2 but breastSeconds 180.
    var breastCount = 0
    var bottleCount = 0
    var breastSeconds = 0L
    var breastMinutes = 0
    var bottleMl = 0
    var walkCount = 0
    var walkSeconds = 0
    var bathCount = 0
    var sleepCount = 0
    var peeCount = 0
    var poopCount = 0
    var mixedCount = 0
    // Keyed by custom type id; the linked map keeps first-seen order, which becomes the order of
    // customGroups.
    val customAggs = linkedMapOf<String, CustomAgg>()
    // 母乳与奶瓶的结束时刻，用于平均间隔
    val actualBreastEndTimes = mutableListOf<Long>()

    // Every axis day is inserted up front in date order, so days without records still get a zero
    // bar, and the map is never empty for the maxOf calls in the bar builders.
    val byEpochDay = linkedMapOf<Long, DayFeedCounts>()
    for (span in axis.spans) {
        byEpochDay[span.epochDay] = DayFeedCounts()
    }
    // Twelve two-hour buckets of feed end times, binned by local wall-clock hour through hourBin.
    val circadian = IntArray(12)

    for ((_, data) in inRange) {
        when (data) {
            is BreastRecordData -> {
                breastCount++
                val sec = data.leftDuration + data.rightDuration
                breastSeconds += sec
                // Left plus right durations are treated as seconds and cut to whole minutes per
                // feed, so the remainder of each feed is lost from the minute totals.
                val min = sec / 60
                breastMinutes += min
                // Feeds are filed under the stats day of their end time. The filter used the same
                // endTime, so a missing day can only mean the axis and the bounds disagree, and
                // that stops with an error.
                val breastDay = axis.epochDayAt(data.endTime)
                    ?: error("母乳结束日落在范围外: ${data.endTime}")
                val breastStat = byEpochDay[breastDay]
                    ?: error("母乳结束日落在范围外: $breastDay")
                breastStat.breastMinutes += min
                actualBreastEndTimes.add(data.endTime)
                circadian[hourBin(data.endTime, zone)]++
                breastStat.feedMarks.add(FeedMark(statsRowHour(data.endTime, axis, zone, dayStart), true))
            }
            is BottleRecordData -> {
                bottleCount++
                bottleMl += data.amountMl
                val bottleDay = axis.epochDayAt(data.endTime)
                    ?: error("奶瓶结束日落在范围外: ${data.endTime}")
                val bottleStat = byEpochDay[bottleDay]
                    ?: error("奶瓶结束日落在范围外: $bottleDay")
                // This per-day split by kind is what bottleByType is later rebuilt from and
                // checked against bottleMl.
                bottleStat.addBottle(bottleStatKind(data.bottleType), data.amountMl)
                actualBreastEndTimes.add(data.endTime)
                circadian[hourBin(data.endTime, zone)]++
                bottleStat.feedMarks.add(FeedMark(statsRowHour(data.endTime, axis, zone, dayStart), false))
            }
            is DiaperRecordData -> when (data.diaperType) {
                "pee" -> peeCount++
                "poop" -> poopCount++
                "mixed" -> mixedCount++
                else -> error("未知尿布类型: ${data.diaperType}")
            }
            is SleepRecordData -> {
                // 按统计日裁切时长计入总量；钟点段按统计日拆条。
                val clipped = clipSleepDurationByStatsDays(data, axis)
                // A sleep that overlaps the range but whose clipped seconds all truncate to zero
                // is neither counted nor drawn.
                if (clipped.isNotEmpty()) {
                    // Clock-row segments are cut on the same axis, but from the wall window rather
                    // than from the clipped durations.
                    for ((epochDay, segment) in wallSegmentsByStatsDay(
                        data.startTime,
                        data.endTime,
                        data.durationSec,
                        "睡眠",
                        axis,
                        zone,
                        dayStart,
                    )) {
                        byEpochDay[epochDay]?.sleepSegments?.add(segment)
                            ?: error("睡眠钟点段落在范围外: $epochDay")
                    }
                    // A sleep counts once, however many days it is split across.
                    sleepCount++
                    for ((epochDay, sec) in clipped) {
                        // Reads the day's sleepSeconds, adds this record's share and writes the
                        // sum back; a day not in the map stops with an error.
                        byEpochDay[epochDay]?.sleepSeconds?.plus(sec)?.let { v ->
                            byEpochDay[epochDay]!!.sleepSeconds = v
                        } ?: error("睡眠裁切日落在范围外: $epochDay")
                    }
                }
            }
            is WalkRecordData -> {
                // Unlike sleep, walk time is clipped once against the whole range rather than per
                // day, and only the total walkSeconds uses it.
                val wall = statsWall(data.startTime, data.endTime, data.durationSec, "散步")
                val clippedSec = clipDurationToRange(
                    startMillis = wall.first,
                    endMillis = wall.second,
                    durationSec = data.durationSec,
                    rangeStart = start,
                    rangeEnd = end,
                    label = "散步",
                )
                // 区间内有时长才计入；钟点段按统计日拆条。
                if (clippedSec > 0) {
                    val parts = wallSegmentsByStatsDay(
                        data.startTime,
                        data.endTime,
                        data.durationSec,
                        "散步",
                        axis,
                        zone,
                        dayStart,
                    )
                    for ((epochDay, segment) in parts) {
                        byEpochDay[epochDay]?.walkSegments?.add(segment)
                            ?: error("散步钟点段落在范围外: $epochDay")
                    }
                    // A walk counts only when some of its shared-out time lies in range, so a walk
                    // overlapping by a sliver that truncates to 0 s is left out entirely.
                    walkCount++
                    walkSeconds += clippedSec
                }
            }
            is BathRecordData -> bathCount++
            is CustomRecordData -> {
                // The first record seen for a type sets the group's name, icon and colour; later
                // records with the same id do not change them.
                val agg = customAggs.getOrPut(data.customTypeId) {
                    CustomAgg(data.name, data.icon, data.color)
                }
                if (data.isTimer()) {
                    // One timed record marks the whole group as timed, which later adds a duration
                    // tile.
                    agg.timer = true
                    val timerStart = data.startTime ?: error("计时记录缺少开始")
                    val timerEnd = data.endTime ?: error("计时记录缺少结束")
                    val timerDuration = data.durationSec ?: error("计时记录缺少时长")
                    val wall = statsWall(timerStart, timerEnd, timerDuration, data.name)
                    val clippedSec = clipDurationToRange(
                        startMillis = wall.first,
                        endMillis = wall.second,
                        durationSec = timerDuration,
                        rangeStart = start,
                        rangeEnd = end,
                        label = data.name,
                    )
                    // Timed records count only when their clipped share is positive, so the count
                    // and the duration describe the same records.
                    if (clippedSec > 0) {
                        agg.count++
                        agg.durationSec += clippedSec
                    }
                } else {
                    // Untimed records were filtered by their own time, so each one counts.
                    agg.count++
                }
            }
            is GrowthRecordData,
            is FoodRecordData,
            is MedicineRecordData,
            is TonicRecordData,
            is TemperatureRecordData,
            is VaccineRecordData,
            is PumpRecordData,
            is JaundiceRecordData,
            is FirstRecordData,
            is DiaryRecordData,
                -> Unit
        }
    }

    val totalFeeds = breastCount + bottleCount
    val isSingleDay = dayCount == 1
    // wallToday is the stats day that contains now, so with a clock boundary it can be the
    // previous calendar date.
    val wallToday = statsDayDateContaining(nowMillis, zone, dayStart)
    // A DAY window always highlights its selected day; the other ranges highlight the current
    // stats day only when it is inside the axis, so a past CUSTOM window has no highlighted bar.
    val focusDay = when (range) {
        StatsRange.DAY -> selectedDay ?: error("DAY 必须提供 selectedDay")
        StatsRange.TODAY, StatsRange.LAST_7, StatsRange.LAST_30, StatsRange.CUSTOM -> {
            if (axis.spans.any { it.epochDay == wallToday.toEpochDay() }) wallToday else null
        }
    }
    // Sleep bars mark the plain calendar date of now as today, which can differ from wallToday
    // when a clock boundary is set.
    val todayForSleep = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val dayBars = buildDayBars(byEpochDay, focusDay, copy)
    val sleepDayBars = buildSleepDayBars(byEpochDay, focusDay, todayForSleep, copy)

    // 由每日聚合还原各类奶瓶量，并与合计核对。
    val bottleByType = byEpochDay.values.fold(BottleTypeMls()) { acc, d -> acc + d.bottleByType() }
    // Checks that every bottle landed in a day bucket under its kind; a mismatch stops with both
    // totals in the message.
    check(bottleByType.total == bottleMl) {
        "窗口奶瓶合计与四类和不一致: $bottleMl vs ${bottleByType.total}"
    }

    // Each day is floored to whole minutes before summing, so the total can be a few minutes below
    // the exact seconds.
    val sleepMinutes = byEpochDay.values.sumOf { it.sleepSeconds / 60 }

    // 与上一等长区间比较。
    val (prevBreast, prevBottle, prevSleep) =
        prevPeriodTotals(decoded, range, nowMillis, zone, selectedDay, customStart, customEnd, dayStart)
    // 多日区间按日均比较。
    val compCur = periodComparable(breastMinutes, dayCount)
    // Both periods are divided by the same dayCount because the previous window has the same
    // length as the current one.
    val compPrev = periodComparable(prevBreast, dayCount)
    val breastDelta =
        buildDeltaText(compCur, compPrev, range, minutes = true, copy = copy)
    val bottleDelta =
        buildDeltaText(
            periodComparable(bottleMl, dayCount),
            periodComparable(prevBottle, dayCount),
            range,
            minutes = false,
            copy = copy,
        )
    val sleepDelta =
        buildDeltaText(
            periodComparable(sleepMinutes, dayCount),
            periodComparable(prevSleep, dayCount),
            range,
            minutes = true,
            copy = copy,
        )

    // Example: 3 breast minutes over 7 days round to 0, and because breastSeconds is positive, the
    // text becomes the under-a-minute string instead of a zero.
    val avgBreastMinutes = (breastMinutes.toDouble() / dayCount).roundToInt()
    val avgFeedIntervalText = when {
        breastSeconds > 0 && avgBreastMinutes == 0 -> copy(R.string.duration_under_minute)
        else -> formatFeedIntervalMinutes(avgBreastMinutes.toLong())
    }
    // Rounded daily average in millilitres; for one day it is the total itself.
    val avgBottleMl = (bottleMl.toDouble() / dayCount).roundToInt()
    val diaperTotal = peeCount + poopCount + mixedCount
    val breastWord = copy(R.string.stats_legend_breast)
    val bottleWord = copy(R.string.stats_legend_bottle)
    val diaperTileWord = copy(R.string.stats_diaper)
    val sleepCountWord = copy(R.string.stats_sleep_count)
    val sleepDurationWord = copy(R.string.stats_sleep_duration_legend)
    val walkDurationWord = copy(R.string.stats_walk_duration)
    // Single-day windows show whole counts, longer ones a one-decimal daily average: 10 feeds over
    // 7 days is about 1.43, shown as 1.4.
    fun regularCount(dayTotal: Double): String = if (isSingleDay) {
        dayTotal.roundToInt().toString()
    } else {
        formatDecimal(dayTotal, 1)
    }

    // 平均喂养间隔（小时）。
    val avgIntervalHours = meanFeedIntervalHours(actualBreastEndTimes)
    // Fewer than two feeds give no interval, so the tile shows a dash and has no minutes value.
    val avgIntervalDisplay = avgIntervalHours?.let { formatDecimal(it, 1) } ?: "—"
    // Example: 3.5 hours becomes 210 minutes for valueDurationMinutes.
    val avgIntervalMinutes = avgIntervalHours?.let { (it * 60).roundToInt() }
    val breastTile = StatTileData(
        key = breastWord,
        value = regularCount(breastCount.toDouble() / dayCount),
        sub = copy(R.string.stats_total_count, breastCount),
    )
    val bottleTile = StatTileData(
        key = bottleWord,
        value = regularCount(bottleCount.toDouble() / dayCount),
        sub = copy(R.string.stats_total_count, bottleCount),
    )
    val diaperValue = regularCount(diaperTotal.toDouble() / dayCount)
    // Single days list the poop, pee and mixed counts; longer windows also put the total first in
    // the annotation.
    val diaperTile = StatTileData(
        key = diaperTileWord,
        value = diaperValue,
        sub = if (isSingleDay)
            copy(R.string.stats_diaper_mix, poopCount, peeCount, mixedCount)
        else copy(R.string.stats_diaper_total_mix, diaperTotal, poopCount, peeCount, mixedCount),
    )
    val avgTile = StatTileData(
        key = copy(R.string.stats_avg_interval),
        value = avgIntervalDisplay,
        sub = "",
        totalMinutes = avgIntervalMinutes,
    )
    // 睡眠：次数 + 日均时长（小时）。
    val sleepValue = regularCount(sleepCount.toDouble() / dayCount)
    // dayCount is at least 1 here, so the zero fallback never applies. Example: 1260 sleep minutes
    // over 7 days is 3.0 hours per day.
    val sleepHoursText = formatDecimal(if (dayCount > 0) sleepMinutes / 60.0 / dayCount else 0.0, 1)
    val sleepTile = StatTileData(
        key = sleepCountWord,
        value = sleepValue,
        sub = copy(R.string.stats_total_count, sleepCount),
    )
    // Exact seconds across all days, kept next to the floored minutes for the duration tile.
    val sleepSeconds = byEpochDay.values.sumOf { it.sleepSeconds }
    val sleepDurationTile = StatTileData(
        key = sleepDurationWord,
        value = sleepHoursText,
        sub = totalDurationSub(sleepMinutes, copy),
        totalMinutes = sleepMinutes,
        totalSeconds = sleepSeconds,
    )
    // 散步：次数 + 日均时长（小时）。
    val walkMinutes = walkSeconds / 60
    val walkValue = regularCount(walkCount.toDouble() / dayCount)
    // Walk hours use exact seconds, not the floored walkMinutes: 5400 walk seconds over 3 days
    // gives 0.5 hours.
    val walkHoursText =
        formatDecimal(if (dayCount > 0) walkSeconds / 3600.0 / dayCount else 0.0, 1)
    val walkWord = copy(R.string.stats_walk_count)
    val walkTile = StatTileData(
        key = walkWord,
        value = walkValue,
        sub = copy(R.string.stats_total_count, walkCount),
    )
    val walkDurationTile = StatTileData(
        key = walkDurationWord,
        value = walkHoursText,
        sub = totalDurationSub(walkMinutes, copy),
        totalMinutes = walkMinutes,
        totalSeconds = walkSeconds,
    )
    val bathValue = regularCount(bathCount.toDouble() / dayCount)
    val bathWord = copy(R.string.stats_bath_count)
    val bathTile = StatTileData(
        key = bathWord,
        value = bathValue,
        sub = copy(R.string.stats_total_count, bathCount),
    )

    // 自定义类型：每类一组次数卡，计时类再加时长卡。
    val customGroups = customAggs.map { (typeId, agg) ->
        val value = regularCount(agg.count.toDouble() / dayCount)
        CustomStatGroup(
            customTypeId = typeId,
            name = agg.name,
            iconKey = agg.iconKey,
            colorHex = agg.colorHex,
            countTile = StatTileData(
                key = copy(R.string.stats_custom_count, agg.name),
                value = value,
                sub = copy(R.string.stats_total_count, agg.count),
            ),
            durationTile = agg.takeIf { it.timer }?.let {
                // Average hours per day from the clipped seconds; for example, 7200 s over 4 days
                // gives 0.5.
                val dAvg = it.durationSec / 3600.0 / dayCount
                val dSumMin = it.durationSec / 60
                StatTileData(
                    key = copy(R.string.stats_custom_duration, agg.name),
                    value = formatDecimal(dAvg, 1),
                    sub = totalDurationSub(dSumMin, copy),
                    totalMinutes = dSumMin,
                    totalSeconds = it.durationSec,
                )
            },
        )
    }

    // The jaundice chart takes every decoded jaundice record, not only those in the window.
    val chart = buildJaundiceChart(
        decoded.mapNotNull { it.second as? JaundiceRecordData },
        born, nowMillis, zone,
    )
    return StatsSummary(
        range = range,
        dayCount = dayCount,
        totalFeedCount = totalFeeds,
        breastCount = breastCount,
        bottleCount = bottleCount,
        breastDailyAvgText = avgFeedIntervalText,
        breastDailyAvgMinutes = avgBreastMinutes,
        breastTotalSeconds = breastSeconds,
        bottleDailyAvgMl = avgBottleMl,
        bottleByType = bottleByType,
        breastDeltaText = breastDelta,
        bottleDeltaText = bottleDelta,
        sleepDeltaText = sleepDelta,
        dayBars = dayBars,
        sleepDayBars = sleepDayBars,
        sleepRowStartHour = sleepRowStartHour(dayStart),
        breastTile = breastTile,
        bottleTile = bottleTile,
        diaperTile = diaperTile,
        intervalTile = avgTile,
        sleepCountTile = sleepTile,
        sleepDurationTile = sleepDurationTile,
        walkCountTile = walkTile,
        walkDurationTile = walkDurationTile,
        bathCountTile = bathTile,
        customTiles = customGroups,
        circadian = buildCircadian(circadian),
        hasAnyInRange = inRange.any { (_, data) -> countsAsStatsEvent(data) },
        jaundice = chart,
    )
}

/** 是否算作统计事件（用于判断区间内是否有数据）。 */
private fun countsAsStatsEvent(data: RecordData): Boolean = when (data) {
    is BreastRecordData,
    is BottleRecordData,
    is DiaperRecordData,
    is GrowthRecordData,
    is SleepRecordData,
    is WalkRecordData,
    is BathRecordData,
    is CustomRecordData,
        -> true

    is FoodRecordData,
    is MedicineRecordData,
    is TonicRecordData,
    is TemperatureRecordData,
    is VaccineRecordData,
    is PumpRecordData,
    is JaundiceRecordData,
    is FirstRecordData,
    is DiaryRecordData,
        -> false
}

/**
 * Gives the moment a point record is filtered on: the end time for feeds, sleep and walks, the
 * measurement or dose time where the data has one, and the trace's own time for diapers. Timed
 * custom records need an end time and stop with an error without one.
 */
private fun eventTimeMillis(trace: TraceEntity, data: RecordData): Long = when (data) {
    is BreastRecordData -> data.endTime
    is BottleRecordData -> data.endTime
    is DiaperRecordData -> trace.time
    is GrowthRecordData -> data.measuredAt
    is SleepRecordData -> data.endTime
    is WalkRecordData -> data.endTime
    is FoodRecordData -> data.time
    is MedicineRecordData -> data.time
    is TonicRecordData -> data.time
    is TemperatureRecordData -> data.time
    is VaccineRecordData -> data.administeredAt
    is PumpRecordData -> data.time
    is BathRecordData -> data.time
    is JaundiceRecordData -> data.time
    is DiaryRecordData -> data.time
    is FirstRecordData -> data.time
    is CustomRecordData -> if (data.isTimer()) {
        data.endTime ?: error("计时记录缺少结束")
    } else {
        data.time
    }
}

/**
 * Half-open overlap test: touching intervals do not overlap, so a sleep ending exactly at the
 * range start is left out. A window that does not end after it starts stops with an error that
 * names the kind.
 */
private fun intervalOverlaps(
    start: Long,
    end: Long,
    rangeStart: Long,
    rangeEnd: Long,
    kind: String,
): Boolean {
    check(end > start) { "${kind}结束不晚于开始: $start .. $end" }
    return start < rangeEnd && end > rangeStart
}

/** 统计墙钟窗口：正常 [开始,结束]；缺开始/开始=结束 兜底 `[结束-时长, 结束]`；仅开始 往后加时长。 */
fun statsWall(
    startTime: Long,
    endTime: Long,
    durationSec: Int,
    kind: String,
): Pair<Long, Long> {
    // A start of 0 or less is treated as missing and rebuilt from the end and the duration.
    val startMillis = resolvedStart(startTime, endTime, durationSec)
    return when {
        // With a real start before the end, the duration is ignored for the window itself; the
        // clipping functions later spread durationSec across this window, so a 2-hour window
        // holding 3600 s counts half an hour per wall hour.
        endTime > startMillis -> startMillis to endTime
        // When the times alone cannot form a window, a positive duration is required to build one.
        durationSec <= 0 -> error("${kind}结束不晚于开始: $startMillis .. $endTime")
        endTime < startMillis -> startMillis to startMillis + durationSec * 1000L // 仅开始 → [start, start+dur]
        else -> (endTime - durationSec * 1000L) to endTime // 开始=结束 → [end-dur, end]
    }
}

private fun sleepOverlapsRange(data: SleepRecordData, rangeStart: Long, rangeEnd: Long): Boolean {
    val (s, e) = statsWall(data.startTime, data.endTime, data.durationSec, "睡眠")
    return intervalOverlaps(s, e, rangeStart, rangeEnd, "睡眠")
}

/**
 * Timed custom records must carry start, end and duration; any missing one stops with an error
 * before the overlap test.
 */
private fun customTimerOverlaps(data: CustomRecordData, rangeStart: Long, rangeEnd: Long): Boolean {
    val (s, e) = statsWall(
        data.startTime ?: error("计时记录缺少开始"),
        data.endTime ?: error("计时记录缺少结束"),
        data.durationSec ?: error("计时记录缺少时长"),
        data.name,
    )
    return intervalOverlaps(s, e, rangeStart, rangeEnd, data.name)
}

private fun walkOverlapsRange(data: WalkRecordData, rangeStart: Long, rangeEnd: Long): Boolean {
    val (s, e) = statsWall(data.startTime, data.endTime, data.durationSec, "散步")
    return intervalOverlaps(s, e, rangeStart, rangeEnd, "散步")
}

/** 按落在区间内的墙钟比例分摊时长。 */
private fun clipDurationToRange(
    startMillis: Long,
    endMillis: Long,
    durationSec: Int,
    rangeStart: Long,
    rangeEnd: Long,
    label: String,
): Int {
    // Shares out linearly: the in-range fraction of the wall window times durationSec, truncated
    // toward zero. Example: a wall of 10:00–12:00 with 5400 s and a range starting at 11:00 gives
    // 5400 × 1 h / 2 h = 2700 s.
    check(durationSec > 0) { "${label}时长须大于 0: $durationSec" }
    check(endMillis > startMillis) { "${label}结束不晚于开始: $startMillis .. $endMillis" }
    val clippedStart = maxOf(startMillis, rangeStart)
    val clippedEnd = minOf(endMillis, rangeEnd)
    // No overlap, including ends that only touch, gives 0.
    if (clippedEnd <= clippedStart) return 0
    // durationSec times a Long difference is computed as a Long, so the product does not overflow
    // Int before the division.
    return (durationSec * (clippedEnd - clippedStart) / (endMillis - startMillis)).toInt()
}

/** 睡眠按统计日裁切时长：墙钟窗按统计日界拆条，按各段占比分摊时长。 */
private fun clipSleepDurationByStatsDays(
    data: SleepRecordData,
    axis: StatsDayAxis,
): List<Pair<Long, Int>> {
    // The wall window is first clipped to the whole axis, then walked one stats day at a time.
    val (ws, we) = statsWall(data.startTime, data.endTime, data.durationSec, "睡眠")
    // statsWall accepts a zero or negative duration when the end is after the start, so this check
    // is what rejects it before any shares are taken.
    check(data.durationSec > 0) { "睡眠时长须大于 0: ${data.durationSec}" }
    val start = maxOf(ws, axis.start)
    val end = minOf(we, axis.end)
    if (end <= start) return emptyList()
    // Shares are taken against the full unclipped wall length, so the part outside the axis keeps
    // its share and is simply not emitted.
    val fullWall = we - ws
    val out = mutableListOf<Pair<Long, Int>>()
    var cursor = start
    while (cursor < end) {
        // Finds the stats day holding the cursor by a linear scan of the spans; a cursor outside
        // every span stops with an error.
        val span = axis.spans.firstOrNull { cursor >= it.startInclusive && cursor < it.endExclusive }
            ?: error("睡眠拆段落在统计日外: $cursor")
        val segEnd = minOf(end, span.endExclusive)
        // Example: 27000 s over a 22:00–06:00 wall with midnight days gives 27000 × 2/8 = 6750 s
        // to the first day and 20250 s to the second. Each share truncates separately, so the
        // totals may lose a second per day.
        val sec = (data.durationSec * (segEnd - cursor) / fullWall).toInt()
        // Days whose share truncates to 0 are left out, so the result can be shorter than the
        // number of days touched.
        if (sec > 0) out.add(span.epochDay to sec)
        cursor = segEnd
    }
    return out
}

/** 钟点行起点 = 统计日起点的钟点；午夜模式为 0。 */
fun sleepRowStartHour(dayStart: StatsDayStart): Float = when {
    dayStart.mode == StatsDayMode.Midnight -> 0f
    else -> {
        check(dayStart.minuteOfDay in 0..<1440) { "统计日界分钟越界: ${dayStart.minuteOfDay}" }
        // Example: a minuteOfDay of 390 gives 6.5, and rows then begin at 06:30.
        dayStart.minuteOfDay / 60f
    }
}

/**
 * 把墙钟窗口按统计日（午夜模式下还按本地自然日）拆成钟点段，
 * 每段落在对应统计日行的 0–24 格。
 */
private fun wallSegmentsByStatsDay(
    startTime: Long,
    endTime: Long,
    durationSec: Int,
    label: String,
    axis: StatsDayAxis,
    zone: ZoneId,
    dayStart: StatsDayStart,
): List<Pair<Long, SleepSegment>> {
    // As with the sleep clipping, the window is limited to the axis first; a window lying wholly
    // outside yields no segments.
    val (ws, we) = statsWall(startTime, endTime, durationSec, label)
    val end = minOf(we, axis.end)
    var cursor = maxOf(ws, axis.start)
    val out = mutableListOf<Pair<Long, SleepSegment>>()
    while (cursor < end) {
        val span = axis.spans.firstOrNull { cursor >= it.startInclusive && cursor < it.endExclusive }
            ?: error("${label}钟点段落在统计日外: $cursor")
        val (segEnd, atRowEnd) =
            if (dayStart.mode == StatsDayMode.Clock) {
                // In clock mode, each piece runs to the end of its stats day, so one row covers
                // the 24 hours from the configured boundary.
                val clockEnd = minOf(end, span.endExclusive)
                clockEnd to (clockEnd == span.endExclusive)
            } else {
                // In midnight mode, the piece also stops at the next local midnight after the
                // cursor, worked out from the cursor's local date.
                val nextLocalMidnightInstant = Instant.ofEpochMilli(cursor)
                    .atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                val midnightEnd = minOf(end, minOf(span.endExclusive, nextLocalMidnightInstant))
                // atRowEnd tells addLocalClockSegments to draw the piece up to 24 instead of
                // converting the instant where it was cut.
                midnightEnd to (midnightEnd == nextLocalMidnightInstant || midnightEnd == span.endExclusive)
            }
        addLocalClockSegments(out, span.epochDay, cursor, segEnd, atRowEnd, zone, dayStart, label)
        cursor = segEnd
    }
    return out
}

/** 把一段 [startMillis, endMillis) 转成行内钟点段；其间遇到时钟回拨（重叠）时拆成两段。 */
private fun addLocalClockSegments(
    out: MutableList<Pair<Long, SleepSegment>>,
    epochDay: Long,
    startMillis: Long,
    endMillis: Long,
    nextInstantIsCutoff: Boolean,
    zone: ZoneId,
    dayStart: StatsDayStart,
    label: String,
) {
    // Only the very next transition after the start is examined, and only if it is an overlap,
    // where clocks are set back and local times repeat.
    val transition = zone.rules.nextTransition(Instant.ofEpochMilli(startMillis))
        ?.takeIf { it.isOverlap }
    val transitionMillis = transition?.instant?.toEpochMilli()
    // The piece is split only when the overlap falls after its start and no later than its end.
    if (transition != null && transitionMillis != null &&
        transitionMillis > startMillis && transitionMillis <= endMillis
    ) {
        val rowStart = sleepRowStartHour(dayStart)
        val before = transition.dateTimeBefore
        val after = transition.dateTimeAfter
        val oldOverlapStart = localRowHour(startMillis, zone, dayStart)
        // The first part ends at the local time just before the change; an offset of 0 is read as
        // 24, so a change at the row boundary ends the part at the row end.
        val firstFlattenedEnd = sleepRowOffset(
            before.hour + before.minute / 60f,
            rowStart,
        ).let { if (it == 0f) 24f else it }
        // The second part restarts at the local time just after the change. Example: in midnight
        // mode with clocks going back from 02:00 to 01:00, a piece from 01:30 to 01:15 after the
        // change gives parts 1.5–2.0 and 1.0–1.25, where a single piece would have ended before it
        // started.
        val secondFlattenedStart = sleepRowOffset(
            after.hour + after.minute / 60f,
            rowStart,
        )
        // Equal ends add nothing; an end before the start stops with an error.
        if (firstFlattenedEnd > oldOverlapStart) {
            out.add(epochDay to SleepSegment(oldOverlapStart, firstFlattenedEnd))
        } else if (firstFlattenedEnd < oldOverlapStart) {
            error("${label}钟点段结束早于开始: $oldOverlapStart..$firstFlattenedEnd")
        }
        val segEnd = if (nextInstantIsCutoff) 24f else localRowHour(endMillis, zone, dayStart)
        if (segEnd > secondFlattenedStart) {
            out.add(epochDay to SleepSegment(secondFlattenedStart, segEnd))
        } else if (segEnd < secondFlattenedStart) {
            error("${label}钟点段结束早于开始: $secondFlattenedStart..$segEnd")
        }
        return
    }
    // Without such an overlap, the piece maps to one segment from its local start to its local
    // end, or to 24 when the piece was cut at a row end.
    val start = localRowHour(startMillis, zone, dayStart)
    val segEnd = if (nextInstantIsCutoff) 24f else localRowHour(endMillis, zone, dayStart)
    if (segEnd > start) {
        out.add(epochDay to SleepSegment(start, segEnd))
    } else if (segEnd < start) {
        error("${label}钟点段结束早于开始: $start..$segEnd")
    }
}

/** 绝对时刻 → 钟点行偏移（0–24）；落在统计日外则报错。 */
private fun statsRowHour(
    millis: Long,
    axis: StatsDayAxis,
    zone: ZoneId,
    dayStart: StatsDayStart,
): Float {
    // Only the check matters here; the epoch day it finds is unused, since the offset depends on
    // the local time alone.
    axis.epochDayAt(millis) ?: error("喂养时刻落在统计日外: $millis")
    return localRowHour(millis, zone, dayStart)
}

private fun localRowHour(
    millis: Long,
    zone: ZoneId,
    dayStart: StatsDayStart,
): Float {
    // Seconds are dropped: 07:45:30 becomes 7.75 before sleepRowOffset shifts it by the row start.
    val local = Instant.ofEpochMilli(millis).atZone(zone)
    return sleepRowOffset(local.hour + local.minute / 60f, sleepRowStartHour(dayStart))
}

/** 合计时长：不足一小时按分钟，整小时按小时，否则小时加分钟。 */
private fun totalDurationSub(minutes: Int, copy: UiCopy): String {
    // Negative minutes stop with an error. Example: 45 gives the minutes form, 120 the hours form
    // with 2, and 135 the hours-and-minutes form with 2 and 15.
    check(minutes >= 0) { "时长分钟不能为负: $minutes" }
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> copy(R.string.stats_total_minutes, minutes)
        m == 0 -> copy(R.string.stats_total_hours, h)
        else -> copy(R.string.stats_total_hours_minutes, h, m)
    }
}

/** 计数大字：单日取整，多日保留 1 位小数。 */
fun countText(average: Double, dayCount: Int): String =
    if (dayCount <= 1) {
        // Matches regularCount in buildStatsSummaryFromDecoded, except that a dayCount of 0 or
        // less is also treated as a single day.
        average.roundToInt().toString()
    } else {
        formatDecimal(average, 1)
    }

/**
 * Two-hour buckets from the local hour: 13:45 falls in bucket 6, the 12:00–14:00 slot.
 */
private fun hourBin(millis: Long, zone: ZoneId): Int =
    Instant.ofEpochMilli(millis).atZone(zone).hour / 2

private fun buildDayBars(
    daily: Map<Long, DayFeedCounts>,
    focusDay: LocalDate?,
    copy: UiCopy,
): List<DayBar> {
    // Heights are relative to the busiest day of each series; a series that is zero on every day
    // gets height 0 everywhere instead of dividing by zero. maxOf needs a non-empty map, which the
    // pre-filled axis days provide.
    val maxBreast = daily.values.maxOf { it.breastMinutes }
    val maxBottle = daily.values.maxOf { it.bottleMl }
    return daily.map { (epochDay, counts) ->
        val d = LocalDate.ofEpochDay(epochDay)
        // Labels depend on how many days the chart has, through dayBarLabel.
        val label = dayBarLabel(d, daily.size, copy)
        val byType = counts.bottleByType()
        DayBar(
            epochDay = epochDay,
            label = label,
            breastMinutes = counts.breastMinutes,
            bottleMl = counts.bottleMl,
            bottleByType = byType,
            breastFraction = if (maxBreast <= 0) 0f else counts.breastMinutes.toFloat() / maxBreast,
            bottleFraction = if (maxBottle <= 0) 0f else counts.bottleMl.toFloat() / maxBottle,
            isToday = focusDay != null && d == focusDay,
        )
    }
}

private fun buildSleepDayBars(
    daily: Map<Long, DayFeedCounts>,
    focusDay: LocalDate?,
    today: LocalDate,
    copy: UiCopy,
): List<SleepDayBar> {
    // Uses whole sleep minutes per day, the same floor as the minutes shown on each bar, so the
    // tallest bar reaches exactly 1.
    val maxSleepMin = daily.values.maxOf { it.sleepSeconds / 60 }
    return daily.map { (epochDay, counts) ->
        val d = LocalDate.ofEpochDay(epochDay)
        val min = counts.sleepSeconds / 60
        // The calendar date passed in as today is labelled with the today mark instead of a
        // weekday.
        val label = if (d == today) {
            copy(R.string.stats_today_mark)
        } else {
            dayBarLabel(d, daily.size, copy)
        }
        SleepDayBar(
            epochDay = epochDay,
            label = label,
            minutes = min,
            fraction = if (maxSleepMin <= 0) 0f else min.toFloat() / maxSleepMin,
            isToday = focusDay != null && d == focusDay,
            segments = counts.sleepSegments.sortedBy { it.startHour },
            feeds = counts.feedMarks.sortedBy { it.hour },
            walkSegments = counts.walkSegments.sortedBy { it.startHour },
        )
    }
}

/**
 * A one-day chart shows month/day without padding; longer charts show the weekday name.
 */
private fun dayBarLabel(date: LocalDate, dayCount: Int, copy: UiCopy): String = when (dayCount) {
    1 -> "${date.monthValue}/${date.dayOfMonth}"
    else -> copy(weekdayNameRes(date))
}

fun statsWeekdayLabel(date: LocalDate, copy: UiCopy): String =
    copy(R.string.stats_weekday_of, copy(weekdayNameRes(date)))

/**
 * 钟点圈刻度：随行起点旋转。03:00 起点 → [3, 9, 15, 21, 3]。
 */
fun clockTickHours(startHour: Float): List<Int> {
    // Places ticks at offsets 0, 6, 12, 18 and 24 from the row start, truncated to whole hours and
    // wrapped to 0–23; only a midnight start keeps the last tick as 24. Example: a start of 6.5
    // gives [6, 12, 18, 0, 6].
    check(startHour in 0f..<24f) { "行起点钟点超出: $startHour" }
    return listOf(0, 6, 12, 18, 24).map { raw ->
        val day = (raw + startHour).toInt()
        if (raw == 24 && startHour == 0f) 24 else day % 24
    }
}

/** 某行钟点格（0–23）内的母乳/奶瓶次数。 */
fun hourFeedCounts(feeds: List<FeedMark>, hourOffset: Int): Pair<Int, Int> {
    // Each mark's row offset is floored, so 7.75 counts in slot 7; offsets outside 0..23 are
    // rejected.
    check(hourOffset in 0..23) { "小时格超出: $hourOffset" }
    var breast = 0
    var bottle = 0
    for (mark in feeds) {
        if (floor(mark.hour).toInt() != hourOffset) continue
        if (mark.breast) breast++ else bottle++
    }
    return breast to bottle
}

/** 一行读数：周几、母乳次数、奶瓶次数、睡眠时长。 */
fun sleepRowReadout(bar: SleepDayBar, copy: UiCopy): String {
    val breast = bar.feeds.count { it.breast }
    val bottle = bar.feeds.count { !it.breast }
    val date = LocalDate.ofEpochDay(bar.epochDay)
    return copy(
        R.string.stats_row_readout,
        statsWeekdayLabel(date, copy),
        breast,
        bottle,
        formatStatsHm(bar.minutes, copy),
    )
}

/** 钟点格读数：几点、母乳与奶瓶次数。 */
fun sleepHourReadout(wallHour: Int, breast: Int, bottle: Int, copy: UiCopy): String {
    check(wallHour in 0..23) { "钟点超出: $wallHour" }
    return copy(R.string.stats_hour_readout, wallHour, breast, bottle)
}

/** 昼夜节律一句：统计天数内喂养最多的时段；没有喂养时为 null。 */
fun circadianHeadline(bins: List<CircadianBin>, dayCount: Int, copy: UiCopy): String? {
    // Expects exactly the twelve two-hour bins built by buildCircadian and a day count of at least
    // 1.
    check(bins.size == 12) { "昼夜须是 12 格: ${bins.size}" }
    check(dayCount >= 1) { "区间天数至少为 1: $dayCount" }
    val peak = bins.maxOf { it.count }
    // With no feeds in any bin, there is no headline.
    if (peak == 0) return null
    val slots = bins.indices.filter { bins[it].count == peak }
    // A twelve-way tie uses the even wording; one peak or several tied peaks choose the singular
    // or plural string, which lists each slot joined by the separator string. Example: counts of 5
    // in bins 3 and 10, with less elsewhere, list the 6–8 and 20–22 slots.
    return if (slots.size == bins.size) {
        copy(R.string.stats_circadian_even, dayCount, peak)
    } else {
        copy(
            if (slots.size == 1) R.string.stats_circadian_peak else R.string.stats_circadian_peaks,
            dayCount,
            slots.joinToString(copy(R.string.stats_circadian_sep)) { circadianSlotLabel(it, copy) },
            peak,
        )
    }
}

fun circadianSlotLabel(index: Int, copy: UiCopy): String {
    check(index in 0..11) { "昼夜格超出: $index" }
    // Maps a bin index to its hour range: index 11 gives 22 to 24.
    return copy(R.string.stats_circadian_slot, index * 2, index * 2 + 2)
}

/** 昼夜一格：时段 + 该格内统计天的总次数（不是日均）。 */
fun circadianReadout(index: Int, count: Int, copy: UiCopy): String {
    check(count >= 0) { "喂养次数不能为负: $count" }
    return copy(R.string.stats_circadian_readout, circadianSlotLabel(index, copy), count)
}

/** 由行起点钟点与小时偏移换算墙钟时（0–23）。 */
fun rowOffsetWallHour(startHour: Float, hourOffset: Int): Int {
    check(startHour in 0f..<24f) { "行起点钟点超出: $startHour" }
    check(hourOffset in 0..23) { "小时格超出: $hourOffset" }
    // Example: a start of 6.5 with offset 20 gives 26.5, truncated to 26 and wrapped to 2.
    return (startHour + hourOffset).toInt() % 24
}

/** 小时 + 分钟的紧凑时长文字。 */
fun formatStatsHm(minutes: Int, copy: UiCopy): String {
    check(minutes >= 0) { "时长分钟不能为负: $minutes" }
    val h = minutes / 60
    val m = minutes % 60
    val hUnit = copy(R.string.stats_unit_hours)
    val mUnit = copy(R.string.stats_unit_minute)
    // Units come from string resources and are joined without spaces; 0 minutes gives 0 with the
    // minute unit, and 95 gives 1 hour 35 minutes.
    return when {
        h == 0 -> "$m$mUnit"
        m == 0 -> "$h$hUnit"
        else -> "$h$hUnit$m$mUnit"
    }
}

/** 读数里的日期：月/日 + 周几。 */
fun statsBarReadoutDate(epochDay: Long, copy: UiCopy): String {
    val date = LocalDate.ofEpochDay(epochDay)
    return copy(
        R.string.stats_bar_day,
        copy(R.string.date_month_day, date.monthValue, date.dayOfMonth),
        copy(weekdayNameRes(date)),
    )
}

/** 周几的名称资源，周一起始。 */
fun weekdayNameRes(date: LocalDate): Int = listOf(
    R.string.weekday_mon,
    R.string.weekday_tue,
    R.string.weekday_wed,
    R.string.weekday_thu,
    R.string.weekday_fri,
    R.string.weekday_sat,
    R.string.weekday_sun,
)[date.dayOfWeek.value - 1]

private fun buildDeltaText(
    current: Int,
    prev: Int,
    range: StatsRange,
    minutes: Boolean,
    copy: UiCopy,
): String? {
    // 两期都为零时不显示。
    if (prev == 0 && current == 0) return null
    // Growth from nothing gets its own text instead of a size; the reverse, a drop to zero, still
    // goes through the normal path as a negative change.
    if (prev == 0 && current > 0) return copy(R.string.stats_new_data)
    // Example: 42 minutes now against 50 before gives a delta of -8, formatted as 8 minutes.
    val delta = current - prev
    val base = if (minutes) {
        formatDeltaMinutes(abs(delta), copy)
    } else {
        copy(R.string.stats_delta_ml, abs(delta))
    }
    // 近 7 天用「比上周多/少/持平」的句式。
    if (range == StatsRange.LAST_7) {
        return when {
            delta > 0 -> copy(R.string.stats_delta_week_more, base)
            delta < 0 -> copy(R.string.stats_delta_week_less, base)
            else -> copy(R.string.stats_delta_week_same)
        }
    }
        // The other ranges carry an explicit sign; a zero change is shown unsigned.
        val annotated = when {
            delta > 0 -> "+$base"
            delta < 0 -> "-$base"
        else -> base
    }
    // Single-day windows compare with the day before; longer windows compare with the previous
    // window.
    return when (range) {
        StatsRange.TODAY, StatsRange.DAY -> copy(R.string.stats_delta_yesterday, annotated)
        StatsRange.LAST_7, StatsRange.CUSTOM, StatsRange.LAST_30 ->
            copy(R.string.stats_delta_prev, annotated)
    }
}

/** 分钟差：不足 60 走「N分钟」，整 60 倍数走「N小时」，否则「N小时M分钟」。单位走资源。 */
private fun formatDeltaMinutes(minutes: Int, copy: UiCopy): String {
    val h = minutes / 60
    val m = minutes % 60
    return when {
        // Example: 0 gives the minutes form with 0, 120 the hours form with 2, and 75 the
        // hours-and-minutes form with 1 and 15.
        h == 0 -> copy(R.string.stats_delta_min, m)
        m == 0 -> copy(R.string.stats_delta_hour, h)
        else -> copy(R.string.stats_delta_hour_min, h, m)
    }
}

/** 总量 / 天数 → 日均；单日＝总量本身。 */
private fun periodComparable(total: Int, dayCount: Int): Int {
    check(dayCount >= 1) { "区间天数至少为 1: $dayCount" }
    // Example: 100 over 7 days is 14.29, rounded to 14; a dayCount below 1 stops with an error.
    return if (dayCount == 1) total else (total.toDouble() / dayCount).roundToInt()
}

/** 紧挨当前区间之前的等长区间：母乳分钟、奶瓶毫升、睡眠分钟的合计。 */
private fun prevPeriodTotals(
    decoded: List<Pair<TraceEntity, RecordData>>,
    range: StatsRange,
    nowMillis: Long,
    zone: ZoneId,
    selectedDay: LocalDate?,
    customStart: LocalDate?,
    customEnd: LocalDate?,
    dayStart: StatsDayStart,
): Triple<Int, Int, Int> {
    val span = rangeDayCount(range, customStart, customEnd)
    val curAxis = statsDayAxis(range, nowMillis, zone, dayStart, selectedDay, customStart, customEnd)
    // The previous window has the same number of stats days and ends where the current one begins.
    // Example: TODAY compares with the stats day just before, and LAST_7 with the seven stats days
    // before those.
    val prevFirstDay = LocalDate.ofEpochDay(curAxis.spans.first().epochDay).minusDays(span.toLong())
    val axis = statsDayAxisFrom(prevFirstDay, span, zone, dayStart)
    val start = axis.start
    // The upper bound is the current axis start, so a record exactly on it falls in the current
    // window, not in this one.
    val end = curAxis.start
    var breast = 0; var bottle = 0
    val sleepSec = LinkedHashMap<Long, Int>()
    for ((_, data) in decoded) {
        when (data) {
            is BreastRecordData -> if (data.endTime in start until end) {
                // Breast minutes and bottle millilitres follow the same end-time rule and per-feed
                // whole-minute rounding as the current window, so the two totals are comparable.
                breast += (data.leftDuration + data.rightDuration) / 60
            }
            is BottleRecordData -> if (data.endTime in start until end) bottle += data.amountMl
            is SleepRecordData -> if (sleepOverlapsRange(data, start, end)) {
                // Sleep is split across the previous axis days, then floored per day to minutes,
                // like sleepMinutes in the current window.
                for ((day, sec) in clipSleepDurationByStatsDays(data, axis)) {
                    sleepSec[day] = (sleepSec[day] ?: 0) + sec
                }
            }
            is DiaperRecordData,
            is GrowthRecordData,
            is FoodRecordData,
            is MedicineRecordData,
            is TonicRecordData,
            is TemperatureRecordData,
            is VaccineRecordData,
            is PumpRecordData,
            is WalkRecordData,
            is BathRecordData,
            is CustomRecordData,
            is JaundiceRecordData,
            is FirstRecordData,
            is DiaryRecordData,
                -> Unit
        }
    }
    return Triple(breast, bottle, sleepSec.values.sumOf { it / 60 })
}

/**
 * Averages the gaps between consecutive sorted end times, which reduces to (last - first) / (count
 * - 1). Example: end times at 0, 3 and 7 hours give 7 / 2 = 3.5 hours. Fewer than two times give
 * null.
 */
private fun meanFeedIntervalHours(times: List<Long>): Double? {
    if (times.size < 2) return null
    val sorted = times.sorted()
    val span = sorted.last() - sorted.first()
    return (span.toDouble() / (sorted.size - 1)) / 3_600_000.0
}

private fun buildCircadian(counts: IntArray): List<CircadianBin> {
    // max is never null for the fixed twelve bins; all-zero bins get height 0 instead of dividing
    // by zero.
    val max = counts.maxOrNull() ?: 0
    return counts.map { c ->
        CircadianBin(count = c, fraction = if (max <= 0) 0f else c.toFloat() / max)
    }
}

/**
 * A field-by-field sum, so the per-day splits by kind can be folded into one window total.
 */
private operator fun BottleTypeMls.plus(other: BottleTypeMls) = BottleTypeMls(
    formula = formula + other.formula,
    water = water + other.water,
    bag = bag + other.bag,
    custom = custom + other.custom,
)

/**
 * A start of 0 or below counts as missing, and the start becomes the end minus the duration; for
 * example, 1800 s puts the start 1,800,000 ms before the end.
 */
private fun resolvedStart(startTime: Long, endTime: Long, durationSec: Int): Long =
    if (startTime > 0L) startTime else endTime - durationSec * 1000L

/**
 * Day bars are shown for windows of 2 to 31 days; single days and longer windows get none.
 */
fun showsStatsDayBars(dayCount: Int): Boolean = dayCount in 2..<32
