/*
 * Draws one household supply row for a lazy list index and wraps it in a swipe-to-reveal delete
 * action. The class itself is the item-content lambda, so its fields hold the list data, both
 * callbacks, the swipe epoch and the UI state. Each call reads one item and hands it to both the
 * swipe action and the row.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.theme.LucideIcons

internal class HouseholdSupplyItemContent(
    private val items: List<HouseholdSupplyItemEntity>,
    private val onSwipeDelete: (HouseholdSupplyItemEntity) -> Unit,
    private val onOpenItem: (HouseholdSupplyItemEntity) -> Unit,
    private val swipeEpoch: Int,
    private val state: InventoryUiState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the index is outside the list, so the lazy list's item count must equal
        // items.size.
        val it = items[index]
        SwipeRevealAction(
            icon = LucideIcons.Trash2,
            contentDescription = stringResource(R.string.swipe_delete),
            contentDescriptionTag = "action_supply_swipe_delete",
            onActivate = remember(onSwipeDelete, it) { { onSwipeDelete(it) } },
            onClick = remember(onOpenItem, it) { { onOpenItem(it) } },
            modifier = Modifier.fillMaxWidth(),
            fullSwipeToActivate = false,
            resetEpoch = swipeEpoch,
        ) {
            HouseholdSupplyRow(item = it, state = state)
        }
    }
}
