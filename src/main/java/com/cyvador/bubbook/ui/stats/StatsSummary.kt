/*
 * Holds one immutable snapshot of feeding, sleep, diaper, walk and bath statistics for a chosen
 * range, along with per-day bars, tiles, circadian bins and an optional jaundice chart. A screen
 * can render it without recomputing anything. The only derived value is the under-one-minute
 * breastfeeding flag, which reads two of the stored fields.
 */
package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.data.traces.JaundiceChart

/**
 * The breastAvgUnderOneMin flag needs both fields to be set consistently: breastTotalSeconds = 90
 * with breastDailyAvgMinutes = 0 gives true, while breastTotalSeconds = 0 always gives false.
 */
data class StatsSummary(
    val range: StatsRange,
    val dayCount: Int,
    val totalFeedCount: Int,
    val breastCount: Int,
    val bottleCount: Int,
    // 直喂：区间内日均文本
    val breastDailyAvgText: String,
    val breastDailyAvgMinutes: Int,
    val breastTotalSeconds: Long,      // 直喂总时长（秒）
    // 瓶喂：日均 ml
    val bottleDailyAvgMl: Int,
    val bottleByType: BottleTypeMls,   // 按牛奶种类分的瓶喂量
    // 环比文本，可为 null
    val breastDeltaText: String?,
    val bottleDeltaText: String?,
    val sleepDeltaText: String? = null,
    val dayBars: List<DayBar>,
    val sleepDayBars: List<SleepDayBar>,
    val sleepRowStartHour: Float = 0f,
    val breastTile: StatTileData,
    val bottleTile: StatTileData,
    val diaperTile: StatTileData,
    val intervalTile: StatTileData,
    val sleepCountTile: StatTileData,
    val sleepDurationTile: StatTileData,
    val walkCountTile: StatTileData,
    val walkDurationTile: StatTileData,
    val bathCountTile: StatTileData,
    // 自定义 tile 分组，默认为空
    val customTiles: List<CustomStatGroup> = emptyList(),
    val circadian: List<CircadianBin>,
    val hasAnyInRange: Boolean,        // 区间内是否有任何记录
    val jaundice: JaundiceChart? = null,   // 黄疸图表，可为 null
) {
    // 直喂有记录但日均不足 1 分钟
    val breastAvgUnderOneMin: Boolean get() = breastTotalSeconds > 0 && breastDailyAvgMinutes == 0
}
