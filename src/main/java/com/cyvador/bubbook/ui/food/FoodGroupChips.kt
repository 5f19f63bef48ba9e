/*
 * Renders one food group as wrapping chips in a lazy list item. When folding is on and the group's
 * category is missing from the shared expanded list, it shows twelve chips plus a more chip;
 * tapping that chip adds the category, and the row recomposes with every item. Item taps go to the
 * caller's callback, and the chip whose name equals selected is highlighted.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FoodGroupChips(
    group: FoodGroup,
    folding: Boolean,
    expanded: List<String>,
    onExpandedChange: (List<String>) -> Unit,
    selected: String?,
    onItemClick: (FoodItem) -> Unit,
) {
    run {
        // A folded group shows only its first 12 items until its category is expanded.
        val visible = if (folding && group.category !in expanded) {
            group.items.take(12)
        } else {
            group.items
        }
        FlowRow(
            modifier = Modifier.padding(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Click lambdas are remembered per item, so each chip keeps the same lambda across
            // recompositions while the callback and item stay unchanged.
            visible.forEach { item ->
                FoodChip(
                    text = item.label,
                    status = item.status,
                    onClick = remember(onItemClick, item) { { onItemClick(item) } },
                    testTag = "chip_food_lib_${item.name}",
                    live = item.name == selected,
                    sub = item.watchDay?.let { stringResource(R.string.food_watch_day, it) },
                )
            }
            // Example: a folded group of 20 items shows 12 chips and a more chip reporting 8;
            // groups of 12 or fewer items never get one.
            if (visible.size < group.items.size) {
                // This chip exists only while the category is absent, so appending never
                // duplicates it.
                FoodMoreChip(
                    text = stringResource(R.string.food_expand, group.items.size - visible.size),
                    onClick = remember(expanded, group) {
                        { onExpandedChange(expanded + group.category) }
                    },
                    testTag = "action_food_expand_${group.category}",
                )
            }
        }
    }
}
