/*
 * Binds a stock group to the open-can callback as a no-argument function that passes that group
 * when it is called.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.FormulaStockGroup

private class OpenFormulaCanAction(
    private val onOpenFormulaCan: (FormulaStockGroup) -> Unit,
    private val group: FormulaStockGroup,
) : () -> Unit {
    override fun invoke() = onOpenFormulaCan(group)
}
