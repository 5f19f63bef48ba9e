package com.cyvador.bubbook.ui.home

/** 节律图一帧的完整数据：两条轨的区间 + 刻度 + “现在”位置 + 总睡眠。 */
data class RhythmModel(
    val windowStartMillis: Long,
    val windowEndMillis: Long,
    val sleep: List<RhythmSpan>,
    val walk: List<RhythmSpan>,
    val marks: List<RhythmMark>,
    val nowFrac: Float?,           // 当前时刻在窗口里的位置（0..1），可为 null
    val sleepTotalSec: Long,       // 总睡眠秒数
    val trackMarks: List<RhythmTrackMark> = emptyList(),
    /** 原始的“现在”位置。 */
    val rawNowFrac: Float = 0f,
)
