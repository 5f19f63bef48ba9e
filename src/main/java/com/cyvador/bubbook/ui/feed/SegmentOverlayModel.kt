package com.cyvador.bubbook.ui.feed

import com.cyvador.bubbook.ui.components.sketch.IllustrationKind

/** 单个分段计时悬浮球的渲染数据。 */
internal data class SegmentOverlayModel(
    val title: String,
    val ballLabel: String,
    val running: Boolean,
    val seconds: Int,
    val kind: IllustrationKind,
    /** 自定义活动的颜色；非自定义活动为 null。 */
    val colorHex: String? = null,
)
