/*
 * Binds a household supply item to a no-argument callback that hands the whole entity, not just
 * its id, to onSwipeDelete.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

private class InventorySwipeDeleteAction(
  private val onSwipeDelete: (HouseholdSupplyItemEntity) -> Unit,
  private val item: HouseholdSupplyItemEntity,
) : () -> Unit {
  override fun invoke() {
    onSwipeDelete(item)
  }
}
