/*
 * Draws one lazy-list row by index: it looks up the row model in items, wraps each of the three
 * callbacks together with that model, and passes them and swipeEpoch to ChecklistRow.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ChecklistBodyItemContent12(
    private val items: List<ChecklistRowUi>,
    private val onToggle: (String, Boolean) -> Unit,
    private val onEdit: (ChecklistRowUi) -> Unit,
    private val onDelete: (String) -> Unit,
    private val swipeEpoch: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val ui = items[index]
        // Each wrapper is remembered and keyed on its callback and the row model, so it is reused
        // across recompositions and rebuilt only when one of those changes.
        val onCheckedChange = remember(onToggle, ui) { ChecklistBodyToggle12(onToggle, ui) }
        val onEditClick = remember(onEdit, ui) { ChecklistBodyEdit12(onEdit, ui) }
        val onDeleteClick = remember(onDelete, ui) { ChecklistBodyDelete12(onDelete, ui) }
        ChecklistRow(ui, onCheckedChange, onEditClick, onDeleteClick, swipeEpoch)
    }
}
