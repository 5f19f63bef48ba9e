/*
 * Renders the household supply item at a lazy list index as a SupplyRow with the box illustration,
 * and binds its open and delete callbacks to that item.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind

internal class SupplyRowItem(
    private val items: List<HouseholdSupplyItemEntity>,
    private val onOpenItem: (HouseholdSupplyItemEntity) -> Unit,
    private val onSwipeDelete: (HouseholdSupplyItemEntity) -> Unit,
    private val swipeEpoch: Int,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Callbacks are remembered with the item and the caller's lambda as keys, so each row
        // keeps the same lambda instances across recompositions; swipeEpoch is passed through
        // unchanged.
        SupplyRow(
            item = item,
            kind = IllustrationKind.Box,
            onOpenEditor = remember(onOpenItem, item) { { onOpenItem(item) } },
            onRequestDelete = remember(onSwipeDelete, item) { { onSwipeDelete(item) } },
            swipeEpoch = swipeEpoch,
        )
    }
}
