/*
 * Behaves exactly like ChecklistRowDelete: invoking it calls onDelete with row.id.
 */
package com.cyvador.bubbook.ui.checklist

import java.util.UUID

internal class ChecklistRowDeleteSecond(private val onDelete: (UUID) -> Unit, private val row: ChecklistRowUi) : () -> Unit {
    override fun invoke(): Unit {
        onDelete(row.id)
    }
}
