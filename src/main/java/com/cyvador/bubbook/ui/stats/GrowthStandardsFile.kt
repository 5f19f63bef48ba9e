/*
 * Serializable top-level record that combines descriptive source strings, a list of integer bands,
 * an age unit label and the GrowthSexTables value.
 */
package com.cyvador.bubbook.ui.stats

import kotlinx.serialization.Serializable

@Serializable
data class GrowthStandardsFile(
    val sourceId: String,
    val title: String,
    val publisher: String,
    val published: String,
    val implemented: String,
    val appendix: String,
    val bands: List<Int>,
    val ageUnit: String,
    val tables: GrowthSexTables,
)
