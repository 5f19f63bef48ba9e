/*
 * Renders the formula stock group at a lazy list index as a swipe-reveal delete row that wraps the
 * formula can slot, using the list and callbacks fixed at construction.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.FormulaStockGroup
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.theme.LucideIcons

internal class FormulaStockSwipeItem(
    private val items: List<FormulaStockGroup>,
    private val onSwipeDeleteBatch: (FormulaStockGroup) -> Unit,
    private val onOpenItem: (FormulaStockGroup) -> Unit,
    private val swipeEpoch: Int,
    private val onOpenFormulaCan: (FormulaStockGroup) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws for an index outside items, so the lazy list's item count must be
        // items.size.
        val group = items[index]
        // Each callback is remembered with the caller's lambda and the group as keys, so each
        // group keeps one stable lambda across recompositions; swipeEpoch is passed through
        // unchanged.
        SwipeRevealAction(
            icon = LucideIcons.Trash2,
            contentDescription = stringResource(R.string.swipe_delete),
            testTag = "action_formula_stock_swipe_delete",
            onDeleteRound = remember(onSwipeDeleteBatch, group) { { onSwipeDeleteBatch(group) } },
            onOpenEditor = remember(onOpenItem, group) { { onOpenItem(group) } },
            modifier = Modifier.fillMaxWidth(),
            swipeEpoch = swipeEpoch,
            innerContent = { formulaCanSlot(group, onOpenFormulaCan) },
        )
    }
}
