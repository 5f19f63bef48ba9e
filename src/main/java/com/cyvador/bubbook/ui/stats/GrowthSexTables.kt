/*
 * Serializable pair of GrowthMetricTables, one male and one female.
 */
package com.cyvador.bubbook.ui.stats

import kotlinx.serialization.Serializable

@Serializable
data class GrowthSexTables(
    val male: GrowthMetricTables,
    val female: GrowthMetricTables
)
