/*
 * Click handler that asks onToggle to flip one row: a completed row sends false, an open one true.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

private class ChecklistBodyRowToggle(
    private val onToggle: (UUID, Boolean) -> Unit,
    private val row: ChecklistRowUi,
) : () -> Unit {
    override fun invoke() {
        onToggle(row.id, !row.completed)
    }
}
