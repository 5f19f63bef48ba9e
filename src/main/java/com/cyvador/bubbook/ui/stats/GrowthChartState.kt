package com.cyvador.bubbook.ui.stats

/** Immutable state for the growth chart. */
data class GrowthChartState(
    val kind: ChartKind,
    val metric: GrowthMetric,
    val latestValue: Double?,
    val latestUnit: String,
    val delta: Double?,
    val approxSd: Double?,
    val approxSdOutOfBand: String?,
    val points: List<GrowthPoint>,
    val bands: List<SdBand>,
    val pointCount: Int,
    val footnote: String,
    val xAxis: GrowthXAxis = GrowthXAxis(0.0, 1.0, emptyList()),
)
