/*
 * Draws one milk inventory lot row for a lazy list index. Every row gets the same now value from
 * the shared UI state. The click lambda is remembered per callback and lot, so it stays the same
 * across recompositions until either one changes.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity

internal class LotItemContent(
    private val items: List<MilkInventoryLotEntity>,
    private val state: InventoryUiState,
    private val onOpenLot: (MilkInventoryLotEntity) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        LotRow(
            lot = it,
            now = state.now,
            onClick = remember(onOpenLot, it) { { onOpenLot(it) } },
        )
    }
}
