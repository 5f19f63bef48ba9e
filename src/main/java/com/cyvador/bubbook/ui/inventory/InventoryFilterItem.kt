/*
 * Wraps the filter chips as a lazy-list item, passing in the state's current filter text and
 * forwarding chip changes to onFilter, then adds an 8dp gap.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class InventoryFilterItem(
  private val ui: InventoryUiState,
  private val onFilter: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    FilterChips(ui.filter, onFilter)
    Spacer(Modifier.height(8.dp))
  }
}
