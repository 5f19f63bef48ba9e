/*
 * Draws four filter tabs bound to a shared FoodFilter state: the highlighted tab is read from that
 * state, and a tap writes the matching filter back, so whoever reads the state recomposes with the
 * new filter.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeTabs

// Underlined filter tabs; the selected tab follows the filter's ordinal.
@Composable
internal fun FoodFilterTabs(
    filter: FoodFilter,
    onSelect: (FoodFilter) -> Unit,
) {
    run {
        // Label order must match FoodFilter's declaration order, because tab i maps to
        // FoodFilter.entries[i] and back through ordinal.
        val tabs = listOf(
            stringResource(R.string.food_tab_all),
            stringResource(R.string.food_tab_eaten),
            stringResource(R.string.food_tab_untried),
            stringResource(R.string.food_tab_reacted),
        )
        TapeTabs(
            options = tabs,
            selectedIndex = filter.ordinal,
            onSelect = { onSelect(FoodFilter.entries[it]) },
            optionTestTag = { "tab_food_$it" },
            modifier = Modifier.padding(top = 14.dp),
        )
    }
}
