package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 描边（border）规范。
 *
 * - [hairline]：细线描边。
 * - [dayRimStroke]：日间边界描边。
 */
object AppBorder {
    /** 细线描边 */
    val hairline = 1.dp

    /** 日间边界描边 */
    val dayRimStroke = 2.dp

    /** 夜间控件（按钮/导航项）的高光边透明度 */
    const val NightControlAlpha = 0.24f

    /** 夜间纸张（卡片/输入框/热区）的高光边透明度 */
    const val NightPaperAlpha = 0.16f
}
