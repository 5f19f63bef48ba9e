package com.cyvador.bubbook.ui.stats

import androidx.compose.ui.graphics.Color

/** 身高/体重 两条折线的配色。 */
internal class DualSeriesColors(
    val band: Color,
    val median: Color,
    val tint: Color,
    val dot: Color,
)
