package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 固定尺寸 token。
 */
object AppSize {
    /** 按钮高度（48dp）。 */
    val Btn = 48.dp
    /** 底部 tabBar 整栏高度 */
    val tabBar = 64.dp
}
