/*
 * Turns a row and onDelete into a click handler that passes only row.id.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

internal class ChecklistRowDelete(private val onDelete: (UUID) -> Unit, private val row: ChecklistRowUi) : () -> Unit {
    override fun invoke(): Unit {
        onDelete(row.id)
    }
}
