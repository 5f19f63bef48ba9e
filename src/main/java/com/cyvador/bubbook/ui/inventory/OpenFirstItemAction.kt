/*
 * Opens a group by the id of its first item, passed as a string. Because first() throws on an
 * empty list, the group must hold at least one item.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.inventory.FormulaStockGroup

private class OpenFirstItemAction(
    private val onOpenItem: (String) -> Unit,
    private val group: FormulaStockGroup,
) : () -> Unit {
    override fun invoke() = onOpenItem(group.items.first().id.toString())
}
