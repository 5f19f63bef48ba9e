package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.unit.Dp

/** Number-line geometry. */
data class RulerSpec(
    val min: Double,
    val max: Double,
    val step: Double,
    val decimals: Int,
    val labelDecimals: Int,
    val majorEvery: Int,
    val pxPerStep: Dp,
)
