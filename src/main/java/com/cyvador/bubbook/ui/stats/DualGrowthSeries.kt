/*
 * Bundles one metric's points, its optional SD band lines and its own axis scale.
 */
package com.cyvador.bubbook.ui.stats

data class DualGrowthSeries(
    val metric: GrowthMetric,
    val points: List<GrowthPoint>,
    val bandUpper: SdBand?,
    val bandMedian: SdBand?,
    val bandLower: SdBand?,
    val scale: DualAxisScale,
)
