/*
 * Groups plan entries that share one age in months under a display label.
 */
package com.cyvador.bubbook.data.vaccine

data class VaccineAgeGroup(
    val ageMonths: Int,
    val label: String,
    val entries: List<VaccinePlanEntity>
)
