/*
 * Pure helpers that turn stats-screen state (windows, summaries, growth chart args) into what the
 * share poster shows: the first tab, date labels, compact durations, the longest night sleep, the
 * busiest time slot, growth change and SD sentences, and the export scale. The default tab from
 * shareRequestedTabFor feeds resolveInitialShareTab. growthModeHasData guards
 * resolveInitialGrowthMode. Nothing is shared between calls. Many helpers throw through check,
 * checkNotNull or error when a window lacks the dates its range needs.
 */
package com.cyvador.bubbook.ui.share

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.formatDecimal
import com.cyvador.bubbook.ui.stats.ChartKind
import com.cyvador.bubbook.ui.stats.CircadianBin
import com.cyvador.bubbook.ui.stats.GrowthChartArgs
import com.cyvador.bubbook.ui.stats.GrowthChartState
import com.cyvador.bubbook.ui.stats.GrowthDisplayMode
import com.cyvador.bubbook.ui.stats.GrowthMetric
import com.cyvador.bubbook.ui.stats.SleepSegment
import com.cyvador.bubbook.ui.stats.StatsRange
import com.cyvador.bubbook.ui.stats.StatsSummary
import com.cyvador.bubbook.ui.stats.StatsWindow
import com.cyvador.bubbook.ui.stats.defaultGrowthDisplayMode
import com.cyvador.bubbook.ui.stats.statsSpanLabel
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/** 分享卡物理尺寸（dp） — 3:4 海报比例。 */
internal const val SHARE_POSTER_WIDTH_DP = 324
internal const val SHARE_POSTER_HEIGHT_DP = 432

/** 分享卡导出物理像素（WYSIWYG） — 324×432 × 6.667 ≈ 2160×2880。 */
internal const val SHARE_CARD_WIDTH_PX = 2160
internal const val SHARE_CARD_HEIGHT_PX = 2880

/** 分享照片尺寸上限（px）。 */
internal const val SHARE_PHOTO_MAX_PX = 720

/** 留言最大长度（字符）。 */
internal const val SHARE_CAPTION_MAX_CHARS = 40

/** requested 可用则用它；否则按 今天 / 一周 / 一个月 / 长高 / 自选 顺序取第一个可用的，都不可用为 null。 */
internal fun resolveInitialShareTab(
    requested: ShareCardTab,
    available: Set<ShareCardTab>,
): ShareCardTab? {
    // The requested tab wins even when an earlier fallback is also available. For example, Month
    // requested with Today available gives Month.
    requested.takeIf { it in available }?.let { return it }
    // An empty available set gives null.
    return listOf(
        ShareCardTab.Today,
        ShareCardTab.Week,
        ShareCardTab.Month,
        ShareCardTab.Growth,
        ShareCardTab.Custom,
    )
        .firstOrNull { it in available }
}

/** 「自选」tab 短标签：DAY 为「月/日」，CUSTOM 为区间标签。 */
internal fun shareCustomTabLabel(window: StatsWindow): String {
    // Only DAY and CUSTOM windows are valid here. The other ranges throw IllegalStateException, so
    // callers may only ask for a label on the Custom tab.
    return when (window.range) {
        StatsRange.DAY -> {
            val day = checkNotNull(window.selectedDay) { "DAY 窗口缺少 selectedDay" }
            "${day.monthValue}/${day.dayOfMonth}"
        }
        StatsRange.CUSTOM -> {
            val start = checkNotNull(window.customStart) { "区间缺少开始日" }
            val end = checkNotNull(window.customEnd) { "区间缺少结束日" }
            statsSpanLabel(start, end)
        }
        StatsRange.TODAY, StatsRange.LAST_7, StatsRange.LAST_30 ->
            error("常规窗口不应生成自选分享标签: ${window.range}")
    }
}

/** 统计窗口 → 分享卡默认 tab。 */
internal fun shareRequestedTabFor(window: StatsWindow): ShareCardTab = when (window.range) {
    // DAY and CUSTOM both open the Custom tab, whose label comes from shareCustomTabLabel.
    StatsRange.DAY -> ShareCardTab.Custom
    StatsRange.TODAY -> ShareCardTab.Today
    StatsRange.LAST_7 -> ShareCardTab.Week
    StatsRange.LAST_30 -> ShareCardTab.Month
    StatsRange.CUSTOM -> ShareCardTab.Custom
}

/** 该状态是否有可画的数据。 */
private fun hasGrowthData(state: GrowthChartState): Boolean {
    // Both conditions must hold. A chart whose kind is not EmptyNoRecords but has a null
    // latestValue still counts as having no data.
    return state.kind != ChartKind.EmptyNoRecords && state.latestValue != null
}

internal fun growthModeHasData(args: GrowthChartArgs, mode: GrowthDisplayMode): Boolean {
    return when (mode) {
        // Both mode never looks at head, so a head-only chart does not make it drawable.
        GrowthDisplayMode.Both -> hasGrowthData(args.height) || hasGrowthData(args.weight)
        GrowthDisplayMode.Height -> hasGrowthData(args.height)
        GrowthDisplayMode.Weight -> hasGrowthData(args.weight)
        GrowthDisplayMode.Head -> hasGrowthData(args.head)
    }
}

/**
 * 生长曲线初始模式：preferred 非 null 且有数据时沿用，否则用默认模式。
 */
internal fun resolveInitialGrowthMode(
    args: GrowthChartArgs,
    preferred: GrowthDisplayMode?,
): GrowthDisplayMode {
    // A preferred mode with no data is dropped silently in favour of the default.
    if (preferred != null && growthModeHasData(args, preferred)) return preferred
    return defaultGrowthDisplayMode(args)
}

/** 统计天数 → 分享卡 kind（Today 单日 / Week ≤7 天 / Month 其它）。 */
internal fun shareCardKindFor(dayCount: Int): ShareCardKind {
    // Zero or negative counts throw instead of mapping to a kind.
    check(dayCount > 0) { "统计天数必须大于 0: $dayCount" }
    return when {
        dayCount == 1 -> ShareCardKind.Today
        // 2 to 7 days give Week, so 8 days is the first Month.
        dayCount <= 7 -> ShareCardKind.Week
        else -> ShareCardKind.Month
    }
}

/** 出生第 N 天（生日当天 = 第 1 天）；生日晚于目标日则为 null。 */
internal fun daysSinceBirth(birthday: String, targetDate: LocalDate): Int? {
    val birth = parseBabyBirthdayDate(birthday)
    // The +1 makes the birthday itself day 1. A target one day after birth gives 2, and a target
    // before birth gives 0 or less, which becomes null.
    val day = ChronoUnit.DAYS.between(birth, targetDate) + 1
    return day.takeIf { it >= 1 }?.toInt()
}

/**
 * 夜间（起点在 19:00–07:00 之间）最长连续一觉，单位分钟。
 * 相邻间隔 ≤0.02h（≈72 秒）合并为一觉，取其中最长者。
 */
internal fun longestNightSleepMinutes(
    segments: List<SleepSegment>,
    rowStartHour: Float = 0f,
): Int {
    // Segment hours are relative to the row start, and adding rowStartHour modulo 24 gives the
    // clock hour. For example, row start 12 plus segment start 8 gives 20, which counts as night.
    check(rowStartHour in 0f..<24f) { "睡眠行起点越界: $rowStartHour" }
    val night = segments.filter {
        val h = (it.startHour + rowStartHour) % 24f
        h < 7f || h >= 19f
    }.sortedBy { it.startHour }
    if (night.isEmpty()) return 0
    val merged = mutableListOf<SleepSegment>()
    for (seg in night) {
        // Zero-length or reversed segments are dropped before merging.
        if (seg.endHour <= seg.startHour) continue
        val last = merged.lastOrNull()
        // Overlaps give a negative gap and also merge. maxOf keeps the later end, so a segment
        // nested inside another cannot shorten it.
        if (last != null && seg.startHour - last.endHour <= 0.02f) {
            merged[merged.lastIndex] = SleepSegment(last.startHour, maxOf(last.endHour, seg.endHour))
        } else {
            merged.add(seg)
        }
    }
    val maxHours = merged.maxOfOrNull { it.endHour - it.startHour } ?: 0f
    // The result is rounded to whole minutes. For example, a 6.7 h stretch gives 402.
    return (maxHours * 60f).roundToInt().coerceAtLeast(0)
}

/** 紧凑时长：<60 → "43m"；满时 → "3h"；否则 "6.7h"。 */
internal fun formatCompactStretch(minutes: Int): String {
    check(minutes >= 0) { "时长分钟不能为负: $minutes" }
    if (minutes < 60) return "${minutes}m"
    // Whole hours drop the decimal, so 180 gives "3h".
    if (minutes % 60 == 0) return "${minutes / 60}h"
    val hours = minutes / 60.0
    // 90 minutes becomes formatDecimal(1.5, 1) followed by "h".
    return "${formatDecimal(hours, 1)}h"
}

/** 紧凑时长：43m / 3h / 6h30m。 */
internal fun formatCompactHm(minutes: Int): String {
    check(minutes >= 0) { "时长分钟不能为负: $minutes" }
    // 390 gives 6 and 30, which prints "6h30m". 0 gives "0m".
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h > 0 && m > 0 -> "${h}h${m}m"
        h > 0 -> "${h}h"
        else -> "${m}m"
    }
}

/**
 * 单日分享卡的日期：sleepDayBars 恰好一天时取该天；
 * 否则 DAY 取所选日，其余取今天。
 */
internal fun shareSingleDayDate(summary: StatsSummary, window: StatsWindow, today: LocalDate): LocalDate {
    // Exactly one sleep bar overrides the window. Zero bars or several bars fall through to the
    // range.
    summary.sleepDayBars.singleOrNull()?.let { return LocalDate.ofEpochDay(it.epochDay) }
    return when (window.range) {
        StatsRange.DAY -> checkNotNull(window.selectedDay) { "DAY 窗口缺少 selectedDay" }
        else -> today
    }
}

/**
 * 当前窗口的天区间标签：
 * 优先用 summary.dayBars 的首末日，为空时回退用窗口推算。
 */
internal fun shareDateRangeLabel(summary: StatsSummary, window: StatsWindow, today: LocalDate): String {
    val start: LocalDate
    val end: LocalDate
    // The first and last bars are taken as start and end, so the order of dayBars decides the
    // label.
    if (summary.dayBars.isNotEmpty()) {
        start = LocalDate.ofEpochDay(summary.dayBars.first().epochDay)
        end = LocalDate.ofEpochDay(summary.dayBars.last().epochDay)
    } else {
        when (window.range) {
            StatsRange.DAY -> {
                val day = checkNotNull(window.selectedDay) { "DAY 缺少日期" }
                start = day
                end = day
            }
            StatsRange.CUSTOM -> {
                start = checkNotNull(window.customStart) { "区间缺少开始日" }
                end = checkNotNull(window.customEnd) { "区间缺少结束日" }
            }
            StatsRange.TODAY -> {
                start = today
                end = today
            }
            StatsRange.LAST_7 -> {
                // The ranges are inclusive of today, so minusDays(6) spans 7 days and
                // minusDays(29) spans 30.
                start = today.minusDays(6)
                end = today
            }
            StatsRange.LAST_30 -> {
                start = today.minusDays(29)
                end = today
            }
        }
    }
    // Within one year the short dot form is used. Across years the label comes from
    // statsSpanLabel.
    return if (start.year == end.year) {
        "${formatDotDate(start)} – ${formatDotDate(end)}"
    } else {
        statsSpanLabel(start, end)
    }
}

private fun formatDotDate(date: LocalDate): String {
    // The day is padded and the month is not, so month 3 day 5 prints "3.05".
    return "${date.monthValue}.${date.dayOfMonth.toString().padStart(2, '0')}"
}

/** 时段峰值：12 桶中次数最多的那个（并列取最早）；高峰为 0 时返回 null。 */
internal fun sharePeakInfo(bins: List<CircadianBin>): SharePeakInfo? {
    // Any list that is not exactly 12 bins gives null.
    if (bins.size != 12) return null
    var bestIndex = -1
    var bestCount = 0
    for (i in 0 until bins.size) {
        // Strict > keeps the earliest bin on ties. Bins with count 0 never win, so an all-zero
        // list gives null.
        if (bins[i].count > bestCount) {
            bestCount = bins[i].count
            bestIndex = i
        }
    }
    if (bestIndex < 0 || bestCount <= 0) return null
    // Each bin covers two hours, so index 3 gives 6 to 8.
    val start = bestIndex * 2
    return SharePeakInfo(startHour = start, endHour = start + 2, count = bestCount)
}

/** 身长/体重/头围 任一有真记录即可（与 GrowthChartState 的 EmptyNoRecords 语义对齐）。 */
internal fun hasAnyGrowthMeasurement(args: GrowthChartArgs?): Boolean {
    args ?: return false
    // Unlike Both mode, head counts here.
    return listOf(args.weight, args.height, args.head).any(::hasGrowthData)
}

/** 本页测量次数：三条指标点数取最大，至少为 1。 */
internal fun growthCheckupCount(args: GrowthChartArgs): Int =
    maxOf(args.weight.pointCount, args.height.pointCount, args.head.pointCount, 1)

/**
 * 生长变化句式：
 * 有 ≥2 个点且首点近出生(≤0.15 月) → 「较出生 ±x unit」；否则沿用「较上次 ±x」。
 * 都没有 → null。百分位不在此处算——见 [growthSdSpoken]。
 */
internal fun growthChangeText(state: GrowthChartState, copy: UiCopy): String? {
    // Weight shows 2 decimals and the other metrics show 1.
    val digits = if (state.metric == GrowthMetric.Weight) 2 else 1
    // A first point at 0.15 months or less counts as birth. The change is then last minus first
    // over all points and ignores delta.
    if (state.points.size >= 2 && state.points.first().ageMonths <= 0.15) {
        val diff = state.points.last().value - state.points.first().value
        val sign = when {
            diff > 0 -> "+"
            diff < 0 -> "−" // U+2212 MINUS SIGN
            else -> ""
        }
        val v = formatDecimal(abs(diff), digits)
        return copy(R.string.share_growth_vs_birth, "$sign$v ${state.latestUnit}")
    }
    // Without a birth point the stored delta is used. A null delta gives null.
    return state.delta?.let { delta ->
        val sign = when {
            delta > 0 -> "+"
            delta < 0 -> "−" // U+2212 MINUS SIGN
            else -> ""
        }
        val v = formatDecimal(abs(delta), digits)
        copy(R.string.growth_vs_last, "$sign$v ${state.latestUnit}")
    }
}

/**
 * 生长 SD → 口语句。
 * approxSdOutOfBand 非 null → 原样返回；否则取 [approxSd]：
 *   |SD|≤0.3 → 中位句、>0.3 → 偏高句、其余 → 偏低句；数字取 1 位，|SD|<0.05 记为 "0"。
 * approxSd 为 null → null。
 */
internal fun growthSdSpoken(state: GrowthChartState, copy: UiCopy): String? {
    // Out-of-band text short-circuits the SD sentence entirely.
    state.approxSdOutOfBand?.let { return it }
    val sd = state.approxSd ?: return null
    val magNum = formatDecimal(abs(sd), 1)
    val phrase = when {
        // Below 0.05 the value prints "0" with no sign, and it always picks the median sentence.
        abs(sd) < 0.05 -> "0"
        sd > 0 -> "+$magNum"
        else -> "−$magNum" // U+2212 MINUS SIGN
    }
    return when {
        // The thresholds are inclusive at 0.3, so −0.3 reads as median "−0.3". 1.2 gives the above
        // sentence with "+1.2".
        abs(sd) <= 0.3 -> copy(R.string.share_growth_sd_median, phrase)
        sd > 0.3 -> copy(R.string.share_growth_sd_above, phrase)
        else -> copy(R.string.share_growth_sd_below, phrase)
    }
}

/**
 * 截图导出像素密度：dp 设计帧导成 2160×2880 物理像素（2160/324）。
 */
internal fun shareCardExportDensity(): Float = SHARE_CARD_WIDTH_PX / SHARE_POSTER_WIDTH_DP.toFloat()
