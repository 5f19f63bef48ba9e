/*
 * Shows a section heading for a milk lot group, using the group's location as the heading text.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyvador.bubbook.data.inventory.MilkLotGroup

private class InventoryGroupHeaderItem(
  private val group: MilkLotGroup,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    SectionHead(group.location)
  }
}
