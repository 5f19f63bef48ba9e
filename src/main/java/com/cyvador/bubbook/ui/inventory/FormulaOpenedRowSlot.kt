/*
 * Renders an opened-formula row for an item, taking only the current time from the inventory UI
 * state.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.runtime.Composable
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity

@Composable
private fun FormulaOpenedRowSlot(
    item: HouseholdSupplyItemEntity,
    ui: InventoryUiState,
) = FormulaOpenedRow(item = item, now = ui.now)
