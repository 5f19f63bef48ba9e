/*
 * Draws the vaccine plan header inside a lazy list item. It reads the baby, summary and filter
 * from one VaccinePlanUiState, shows them in a hero block, and places filter chips below it. Chip
 * selections go to onFilter.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.vaccine.VaccineFilter

internal class VaccineHeaderItem(
    private val ui: VaccinePlanUiState,
    private val completedRollFrom: String,
    private val onFilter: (VaccineFilter) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Uses a localized fallback string when ui.baby or its nickname is null.
        val name = ui.baby?.nickName ?: stringResource(R.string.settings_section_baby)
        VaccineHero(
            babyName = name,
            summary = ui.summary,
            completedRollFrom = completedRollFrom,
        )
        // The 12 dp spacer separates the hero block from the chips.
        Spacer(Modifier.height(12.dp))
        FilterChips(
            current = ui.filter,
            onSelect = onFilter,
        )
    }
}
