/*
 * Sets the text sizes in sp and the spacing and stroke sizes in dp, so they follow the device's
 * font scale and density. The private constructor keeps callers from building arbitrary sets, so
 * they pick one of the presets below.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 双折线图的排版尺寸（字号、留白、线宽、点半径）。
 * 每个画布持有自己的一套：[Stats] 用于应用内统计，[Poster] 用于分享海报。
 */
data class DualChartMetrics private constructor(
    val tickSize: TextUnit,         // 坐标轴刻度数字
    val unitSize: TextUnit,         // 单位标签
    val xLabelSize: TextUnit,       // X 轴标签
    val watermarkSize: TextUnit,    // 水印
    val valueSize: TextUnit,        // 末端数值
    val sideInset: Dp,              // 左右边距
    val topInset: Dp,               // 上边距
    val bottomInset: Dp,            // 下边距
    val curveWidth: Dp,             // 曲线线宽
    val dotRadius: Dp,              // 数据点半径
    val lastDotRadius: Dp,          // 最新一点半径
) {
    /**
     * Every Poster value is smaller than its Stats value, for example ticks at 8.sp against 10.sp
     * and side insets at 22.dp against 30.dp. In both presets the last dot is larger than the
     * others (4.8 against 3.4, and 3.6 against 2.6).
     */
    companion object {
        /** 应用内统计。 */
        val Stats = DualChartMetrics(
            tickSize = 10.sp, unitSize = 9.sp, xLabelSize = 11.sp,
            watermarkSize = 15.sp, valueSize = 10.5.sp,
            sideInset = 30.dp, topInset = 16.dp, bottomInset = 22.dp,
            curveWidth = 2.dp, dotRadius = 3.4f.dp, lastDotRadius = 4.8f.dp,
        )

        /** 分享海报。 */
        val Poster = DualChartMetrics(
            tickSize = 8.sp, unitSize = 7.5.sp, xLabelSize = 8.5.sp,
            watermarkSize = 11.sp, valueSize = 8.5.sp,
            sideInset = 22.dp, topInset = 13.dp, bottomInset = 14.dp,
            curveWidth = 1.7f.dp, dotRadius = 2.6f.dp, lastDotRadius = 3.6f.dp,
        )
    }
}
