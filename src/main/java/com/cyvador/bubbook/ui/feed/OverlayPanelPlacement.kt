package com.cyvador.bubbook.ui.feed

/** 悬浮面板的布局结果：左上角坐标 + 宽 / 最大高度。 */
data class OverlayPanelPlacement(val x: Int, val y: Int, val width: Int, val maxHeight: Int)
