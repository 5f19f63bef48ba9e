package com.cyvador.bubbook.ui.components

/** 像素坐标的正方形裁剪框：左上角坐标与边长。 */
data class PixelCropRect(val left: Int, val top: Int, val size: Int)
