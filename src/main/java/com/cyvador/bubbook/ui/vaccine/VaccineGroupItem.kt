/*
 * Renders the age group at a given lazy list index as a group card and passes entry taps to
 * onEntry.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.cyvador.bubbook.data.vaccine.VaccineAgeGroup
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity

class VaccineGroupItem(
    private val items: List<VaccineAgeGroup>,
    private val onEntry: (VaccinePlanEntity) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be valid for items, or the lookup throws.
        VaccineGroupCard(group = items[index], onEntry = onEntry)
    }
}
