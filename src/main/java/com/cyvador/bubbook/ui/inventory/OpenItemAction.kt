/*
 * Binds an item to the open callback as a no-argument function, which passes the item's id
 * converted to a string when called.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

private class OpenItemAction(
    private val onOpenItem: (String) -> Unit,
    private val item: HouseholdSupplyItemEntity,
) : () -> Unit {
    override fun invoke() = onOpenItem(item.id.toString())
}
