/*
 * Builds the inventory header item. It shows a hero block from the UI state, then four tape tabs
 * whose selection follows the state's current tab, and it reports taps back through onTab as an
 * InventoryTab.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeTabs

private class InventoryTabsItem(
  private val ui: InventoryUiState,
  private val onTab: (InventoryTab) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    InventoryHero(ui = ui)
    Spacer(Modifier.height(12.dp))
    TapeTabs(
      tabs = listOf(
        stringResource(R.string.inventory_milk),
        stringResource(R.string.seed_diapers_label),
        stringResource(R.string.inventory_segment_formula),
        stringResource(R.string.inventory_other),
      ),
      selectedIndex = ui.tab.ordinal,
      onSelectedIndex = { index -> onTab(InventoryTab.entries[index]) },
      automationTagForIndex = { index -> "action_inventory_tab_$index" },
      modifier = Modifier.padding(horizontal = 20.dp),
      filled = true,
    )
    Spacer(Modifier.height(8.dp))
  }
}
