/*
 * Wraps the diaper size chips as a lazy-list item. The active size filter and the size keys go in,
 * a chosen size comes back through onDiaperSize, and an 8dp gap follows.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class InventoryDiaperSizeItem(
  private val activeSizeFilter: String,
  private val sizeKeys: List<String>,
  private val onDiaperSize: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    DiaperSizeChips(
      activeSize = activeSizeFilter,
      sizeKeys = sizeKeys,
      onSelect = onDiaperSize,
      diaperTabAutomationTagPrefix = "action_inventory_diaper_size",
    )
    Spacer(Modifier.height(8.dp))
  }
}
