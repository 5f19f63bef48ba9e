/*
 * Wraps the swipe-delete callback and one item as a no-argument function, so calling it hands that
 * item to the callback.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

private class DeleteItemAction(
    private val onSwipeDelete: (HouseholdSupplyItemEntity) -> Unit,
    private val item: HouseholdSupplyItemEntity,
) : () -> Unit {
    override fun invoke() = onSwipeDelete(item)
}
