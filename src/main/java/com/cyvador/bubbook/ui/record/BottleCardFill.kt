package com.cyvador.bubbook.ui.record

// Selection made on the bottle card: chosen preset, whether a custom name is used, that name,
// and the chosen amount in ml.
internal data class BottleCardFill(
    val bottlePreset: String,
    val customSelected: Boolean,
    val customName: String,
    val amountMl: Int,
)
