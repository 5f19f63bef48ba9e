package com.cyvador.bubbook.ui.stats

/** One vertical bar on the weekly chart. */
data class DayBar(
    val epochDay: Long,
    /** Label for the X axis. */
    val label: String,
    val breastMinutes: Int,
    val bottleMl: Int,
    /** Bottle mL broken out by type — see [BottleTypeMls]. */
    val bottleByType: BottleTypeMls,
    val breastFraction: Float,
    val bottleFraction: Float,
    val isToday: Boolean,
)
