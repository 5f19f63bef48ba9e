/*
 * Click handler that passes the captured row's id to onEdit when invoked.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

private class ChecklistBodyRowEdit(
    private val onEdit: (UUID) -> Unit,
    private val row: ChecklistRowUi,
) : () -> Unit {
    override fun invoke() {
        onEdit(row.id)
    }
}
