package com.cyvador.bubbook.ui.components

/** 正方形裁剪框：左上角坐标与边长。 */
data class CropRect(val left: Float, val top: Float, val size: Float)
