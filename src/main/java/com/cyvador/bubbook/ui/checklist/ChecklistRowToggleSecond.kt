/*
 * Behaves exactly like ChecklistRowToggle: a click handler that passes row.id and !row.completed.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

internal class ChecklistRowToggleSecond(private val onToggle: (UUID, Boolean) -> Unit, private val row: ChecklistRowUi) : () -> Unit {
    override fun invoke(): Unit {
        onToggle(row.id, !row.completed)
    }
}
