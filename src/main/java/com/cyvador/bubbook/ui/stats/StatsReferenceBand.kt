/*
 * A suggested min–max band for a daily stat, plus the gauge scale it is drawn against.
 */
package com.cyvador.bubbook.ui.stats

data class StatsReferenceBand(
    val min: Int,
    val max: Int,
    /** Gauge full scale — above [max] so the band sits in the lower gauge only. */
    val gaugeMax: Int,
    /** True when built from a user-set custom range. */
    val isCustom: Boolean = false,
)
