/*
 * Holds what the vaccine plan screen draws from: the baby, the plan summary, the active filter,
 * grouped and flat entries, an error message and whether plan switching is allowed.
 */
package com.cyvador.bubbook.ui.vaccine

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.vaccine.VaccineAgeGroup
import com.cyvador.bubbook.data.vaccine.VaccineFilter
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanSummary

data class VaccinePlanUiState(
    val baby: BabyEntity? = null,
    val noBaby: Boolean = false,
    val summary: VaccinePlanSummary = VaccinePlanSummary(0, 0, null, null, null, null, null),
    val filter: VaccineFilter = VaccineFilter.PENDING,
    val groups: List<VaccineAgeGroup> = emptyList(),
    val entries: List<VaccinePlanEntity> = emptyList(),
    val error: String? = null,
    val canSwitchPlan: Boolean = false,
)
