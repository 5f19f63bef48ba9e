/*
 * Pairs an age position in months with the text label shown there.
 */
package com.cyvador.bubbook.ui.stats

data class GrowthAxisTick(
    val ageMonths: Double,
    val label: String,
)
