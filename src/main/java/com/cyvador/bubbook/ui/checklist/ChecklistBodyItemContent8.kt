/*
 * Produces one lazy-list row from its index: the model from items is captured into remembered
 * toggle, edit and delete wrappers, which go to ChecklistRow along with swipeEpoch.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ChecklistBodyItemContent8(
    private val items: List<ChecklistRowUi>,
    private val onToggle: (String, Boolean) -> Unit,
    private val onEdit: (ChecklistRowUi) -> Unit,
    private val onDelete: (String) -> Unit,
    private val swipeEpoch: Int,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // This requires a valid index into items.
        val ui = items[index]
        // A wrapper is created only when the callback or the row model changes; otherwise the
        // remembered instance is returned.
        val onCheckedChange = remember(onToggle, ui) { ChecklistBodyToggle9(onToggle, ui) }
        val onEditClick = remember(onEdit, ui) { ChecklistBodyEdit9(onEdit, ui) }
        val onDeleteClick = remember(onDelete, ui) { ChecklistBodyDelete9(onDelete, ui) }
        ChecklistRow(ui, onCheckedChange, onEditClick, onDeleteClick, swipeEpoch)
    }
}
