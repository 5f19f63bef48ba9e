/*
 * Behaves exactly like ChecklistRowEdit: invoking it calls onEdit with row.id.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

internal class ChecklistRowEditSecond(private val onEdit: (UUID) -> Unit, private val row: ChecklistRowUi) : () -> Unit {
    override fun invoke(): Unit {
        onEdit(row.id)
    }
}
