/*
 * Renders a formula stock row, turning the open-can callback, which takes a group, into a
 * no-argument lambda bound to this row's group.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.runtime.Composable
import com.cyvador.bubbook.data.inventory.FormulaStockGroup

@Composable
private fun FormulaStockRowSlot(
    group: FormulaStockGroup,
    onOpenFormulaCan: (FormulaStockGroup) -> Unit,
) = FormulaStockRow(
    group = group,
    onOpenFormulaCan = { onOpenFormulaCan(group) },
)
