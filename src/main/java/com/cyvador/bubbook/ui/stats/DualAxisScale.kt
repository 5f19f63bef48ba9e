/*
 * Holds one axis's value range, its tick positions and unit label.
 */
package com.cyvador.bubbook.ui.stats

data class DualAxisScale(
    val domainMin: Double,
    val domainMax: Double,
    val ticks: List<Double>,
    val unit: String
)
