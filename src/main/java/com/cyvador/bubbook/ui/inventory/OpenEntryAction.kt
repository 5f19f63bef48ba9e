/*
 * Binds an entry to the open callback as a no-argument function, which passes the entry's id
 * converted to a string when called.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

private class OpenEntryAction(
    private val onOpenItem: (String) -> Unit,
    private val item: HouseholdSupplyItemEntity,
) : () -> Unit {
    override fun invoke() = onOpenItem(item.id.toString())
}
