/*
 * Holds the weight, height and head GrowthMetricTable together as one kotlinx.serialization
 * object.
 */
package com.cyvador.bubbook.ui.stats

import kotlinx.serialization.Serializable

@Serializable
data class GrowthMetricTables(
    val weight: GrowthMetricTable,
    val height: GrowthMetricTable,
    val head: GrowthMetricTable
)
