/*
 * A serializable reference table for one metric, holding its unit, its age limit in months and its
 * standard rows.
 */
package com.cyvador.bubbook.ui.stats

import kotlinx.serialization.Serializable

@Serializable
data class GrowthMetricTable(
    val unit: String,
    val maxAgeMonths: Int,
    val rows: List<GrowthStandardRow>,
)
