package com.cyvador.bubbook.ui.stats

/**
 * 睡眠时间段的单段绘制指令：[startHour]/[endHour] 为绘制坐标，[night] 区分夜段与白昼段。
 */
internal data class SleepPaint(
    val startHour: Float,
    val endHour: Float,
    val night: Boolean,
)
