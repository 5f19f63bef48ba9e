package com.cyvador.bubbook.ui.stats

/** 身高 + 体重组合（双折线）。 */
data class DualGrowthChartState(
    val kind: ChartKind,
    val xAxis: GrowthXAxis,
    val height: DualGrowthSeries?,
    val weight: DualGrowthSeries?,
    /** 身高/体重各自折线图的状态。 */
    val heightChart: GrowthChartState,
    val weightChart: GrowthChartState,
    val pointCount: Int,
    /** 脚注文本。 */
    val footnote: String,
)
