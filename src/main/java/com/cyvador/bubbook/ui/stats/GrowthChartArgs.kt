/*
 * Bundles height, weight and head chart states, plus an optional dual chart.
 */
package com.cyvador.bubbook.ui.stats

data class GrowthChartArgs(
    val height: GrowthChartState,
    val weight: GrowthChartState,
    val head: GrowthChartState,
    val dual: DualGrowthChartState? = null,
)
