/*
 * Renders the household supply item at a lazy list index as a SupplyRow with the diaper
 * illustration, and adds the pack data held in the UI state for that item.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind

internal class DiaperSupplyRowItem(
    private val items: List<HouseholdSupplyItemEntity>,
    private val ui: InventoryUiState,
    private val onOpenItem: (HouseholdSupplyItemEntity) -> Unit,
    private val onSwipeDelete: (HouseholdSupplyItemEntity) -> Unit,
    private val swipeEpoch: Int,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Callbacks stay stable per item across recompositions. diaperPacks is read from
        // ui.diaperPacks by item.id, using the state captured at construction, so newer state
        // needs a new instance.
        SupplyRow(
            item = item,
            kind = IllustrationKind.Diaper,
            onOpenEditor = remember(onOpenItem, item) { { onOpenItem(item) } },
            onRequestDelete = remember(onSwipeDelete, item) { { onSwipeDelete(item) } },
            swipeEpoch = swipeEpoch,
            diaperPacks = ui.diaperPacks[item.id],
        )
    }
}
