/*
 * Binds an entry to the swipe-delete callback as a no-argument function that passes that entry
 * when it is called.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

private class DeleteEntryAction(
    private val onSwipeDelete: (HouseholdSupplyItemEntity) -> Unit,
    private val item: HouseholdSupplyItemEntity,
) : () -> Unit {
    override fun invoke() = onSwipeDelete(item)
}
