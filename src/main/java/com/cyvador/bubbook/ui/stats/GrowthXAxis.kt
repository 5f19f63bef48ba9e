package com.cyvador.bubbook.ui.stats

/** 生长曲线横轴。 */
data class GrowthXAxis(val xMin: Double, val xMax: Double, val ticks: List<GrowthAxisTick>)
