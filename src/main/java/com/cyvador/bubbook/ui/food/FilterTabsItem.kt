/*
 * Draws four filter tabs bound to a shared FoodFilter state: the highlighted tab is read from that
 * state, and a tap writes the matching filter back, so whoever reads the state recomposes with the
 * new filter.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeTabs

// Underlined filter tabs; the selected tab follows the filter's ordinal.
internal class FilterTabsItem(
    private val state: MutableState<FoodFilter>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Label order must match FoodFilter's declaration order, because tab i maps to
        // FoodFilter.entries[i] and back through ordinal.
        val tabs = listOf(
            stringResource(R.string.food_tab_all),
            stringResource(R.string.food_tab_eaten),
            stringResource(R.string.food_tab_untried),
            stringResource(R.string.food_tab_reacted),
        )
        TapeTabs(
            tabs = tabs,
            selectedIndex = state.value.ordinal,
            onSelect = { state.value = FoodFilter.entries[it] },
            tagFor = { "tab_food_$it" },
            modifier = Modifier.padding(top = 14.dp),
            underlined = true,
        )
    }
}
