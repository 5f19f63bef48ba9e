/*
 * Serializable row that pairs an age in months with its sd values.
 */
package com.cyvador.bubbook.ui.stats

import kotlinx.serialization.Serializable

@Serializable
data class GrowthStandardRow(
    val ageMonths: Int,
    val sd: List<Double>,
)
