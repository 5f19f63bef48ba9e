/*
 * Builds the content of one checklist row for a lazy list: it reads the model at the given index,
 * binds that model into toggle, edit and delete wrappers, and hands them to ChecklistRow with
 * swipeEpoch.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.UUID

internal class ChecklistRowItemContent(
    private val items: List<ChecklistRowUi>,
    private val onToggle: (UUID, Boolean) -> Unit,
    private val onEdit: (UUID) -> Unit,
    private val onDelete: (UUID) -> Unit,
    private val swipeEpoch: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val ui = items[index]
        // Keying remember on both the callback and the row keeps each wrapper stable until the
        // handler or the row data changes.
        val onCheckedChange = remember(onToggle, ui) { ChecklistRowToggle(onToggle, ui) }
        val onEditClick = remember(onEdit, ui) { ChecklistRowEdit(onEdit, ui) }
        val onDeleteClick = remember(onDelete, ui) { ChecklistRowDelete(onDelete, ui) }
        ChecklistRow(ui, onCheckedChange, onEditClick, onDeleteClick, swipeEpoch)
    }
}
