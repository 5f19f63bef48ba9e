/*
 * Wraps the batch-delete callback and one formula stock group as a no-argument function that hands
 * over the whole group.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.FormulaStockGroup

private class DeleteGroupAction(
    private val onSwipeDeleteBatch: (FormulaStockGroup) -> Unit,
    private val group: FormulaStockGroup,
) : () -> Unit {
    override fun invoke() = onSwipeDeleteBatch(group)
}
