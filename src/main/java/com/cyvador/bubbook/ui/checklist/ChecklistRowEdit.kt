/*
 * Turns a row and onEdit into a click handler that passes row.id.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

internal class ChecklistRowEdit(private val onEdit: (UUID) -> Unit, private val row: ChecklistRowUi) : () -> Unit {
    override fun invoke(): Unit {
        onEdit(row.id)
    }
}
