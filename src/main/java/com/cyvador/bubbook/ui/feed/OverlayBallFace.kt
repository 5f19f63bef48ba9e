package com.cyvador.bubbook.ui.feed

import androidx.compose.ui.graphics.Color

/** 单个悬浮球的一组配色：底 / 描边 / 标题字 / 副字。 */
data class OverlayBallFace(val bg: Color, val rim: Color, val on: Color, val sub: Color)
