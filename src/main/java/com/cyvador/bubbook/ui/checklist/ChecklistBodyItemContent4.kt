/*
 * Builds the content of one checklist row for a lazy list: it reads the model at the given index,
 * binds that model into toggle, edit and delete wrappers, and hands them to ChecklistRow with
 * swipeEpoch.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ChecklistBodyItemContent4(
    private val items: List<ChecklistRowUi>,
    private val onToggle: (String, Boolean) -> Unit,
    private val onEdit: (ChecklistRowUi) -> Unit,
    private val onDelete: (String) -> Unit,
    private val swipeEpoch: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val ui = items[index]
        // Keying remember on both the callback and the row keeps each wrapper stable until the
        // handler or the row data changes.
        val onCheckedChange = remember(onToggle, ui) { ChecklistBodyToggle7(onToggle, ui) }
        val onEditClick = remember(onEdit, ui) { ChecklistBodyEdit7(onEdit, ui) }
        val onDeleteClick = remember(onDelete, ui) { ChecklistBodyDelete7(onDelete, ui) }
        ChecklistRow(ui, onCheckedChange, onEditClick, onDeleteClick, swipeEpoch)
    }
}
