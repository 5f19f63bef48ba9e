package com.cyvador.bubbook.ui.home

/**
 * 节律图的日期说明：今天、昨天或具体的月/日。
 */
data class RhythmCaption(
    val kind: RhythmCaptionKind,
    /** 月份，用于 [RhythmCaptionKind.Date]。 */
    val month: Int,
    /** 日，用于 [RhythmCaptionKind.Date]。 */
    val day: Int,
)
