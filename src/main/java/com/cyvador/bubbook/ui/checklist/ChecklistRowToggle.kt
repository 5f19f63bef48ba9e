/*
 * Turns a row and onToggle into a click handler passing row.id and !row.completed.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

internal class ChecklistRowToggle(private val onToggle: (UUID, Boolean) -> Unit, private val row: ChecklistRowUi) : () -> Unit {
    override fun invoke(): Unit {
        onToggle(row.id, !row.completed)
    }
}
