package com.cyvador.bubbook.ui.home

/**
 * 已确定横坐标 x 的节律标记；y 不存储。
 */
data class PlacedRhythmMark(
    val x: Float,
    val kind: RhythmMarkKind,
    val inWindow: Boolean,
    val needsHalo: Boolean = false,
)
