/*
 * Places the formula stage chip row in a lazy list item and passes chip selections straight to the
 * caller's callback.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FormulaStageSection(
    activeStage: String,
    stageKeys: List<String>,
    onFormulaStage: (String) -> Unit,
) {
    FormulaStageChips(
        selectedKey = activeStage,
        chipKeys = stageKeys,
        onSelect = onFormulaStage,
        testTagPrefix = "action_inventory_formula_stage",
    )
    // Adds 8 dp of space between the chips and whatever follows in the same item.
    Spacer(Modifier.height(8.dp))
}
