/*
 * Completed and included counts, plus optional display fields for the next entry.
 */
package com.cyvador.bubbook.data.vaccine

data class VaccinePlanSummary(
    val completedCount: Int,
    val includedCount: Int,
    val nextName: String?,
    val nextDoseText: String?,
    val nextDateText: String?,
    val nextAgeText: String?,
    val nextDaysLeft: Int?
)
