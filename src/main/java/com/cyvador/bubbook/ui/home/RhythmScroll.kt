package com.cyvador.bubbook.ui.home

/** 横向滚动范围：窗口起点的最小值、最大值与一屏时长。 */
data class RhythmScroll(
    val minStartMillis: Long,
    val maxStartMillis: Long,
    /** 一屏的时长（毫秒）。 */
    val durationMillis: Long,
)
