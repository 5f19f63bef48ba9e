/*
 * Binds a household supply item to a no-argument callback that opens it by its id as a string.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

private class InventoryItemOpenAction(
  private val onOpenItem: (String) -> Unit,
  private val item: HouseholdSupplyItemEntity,
) : () -> Unit {
  override fun invoke() {
    onOpenItem(item.id.toString())
  }
}
