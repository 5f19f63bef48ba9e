/*
 * Turns a lot tap into a no-argument callback that opens the lot by its id as a string.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity

private class InventoryLotOpenAction(
  private val onOpenLot: (String) -> Unit,
  private val lot: MilkInventoryLotEntity,
) : () -> Unit {
  override fun invoke() {
    onOpenLot(lot.id.toString())
  }
}
