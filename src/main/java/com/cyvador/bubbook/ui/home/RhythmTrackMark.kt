package com.cyvador.bubbook.ui.home

/** 节奏轨道上的事件点：占比坐标 + 标记类型。 */
data class RhythmTrackMark(
    val frac: Float,
    val kind: RhythmMarkKind,
    val dayStartFrac: Float,
    val dayEndFrac: Float,
    val afterNow: Boolean,
)
