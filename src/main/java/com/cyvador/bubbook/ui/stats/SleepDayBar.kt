package com.cyvador.bubbook.ui.stats

/**
 * 单日睡眠柱：[segments] 为带时间位置的睡眠段；[feeds] 为同日喂养点；
 * [walkSegments] 为散步区间。
 */
data class SleepDayBar(
    val epochDay: Long,
    val label: String,
    val minutes: Int,
    val fraction: Float,
    val isToday: Boolean,
    val segments: List<SleepSegment> = emptyList(),
    val feeds: List<FeedMark> = emptyList(),
    val walkSegments: List<SleepSegment> = emptyList(),
)
