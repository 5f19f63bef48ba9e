/*
 * Click handler that passes the captured row's id to onDelete when invoked.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

private class ChecklistBodyRowDelete(
    private val onDelete: (UUID) -> Unit,
    private val row: ChecklistRowUi,
) : () -> Unit {
    override fun invoke() {
        onDelete(row.id)
    }
}
