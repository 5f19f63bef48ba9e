/*
 * Immutable snapshot of the checklist screen: the selected baby or a no-baby flag, its rows,
 * permission-denial flags, the open editor, the pending deletion and any error.
 */
package com.cyvador.bubbook.ui.checklist

import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.UUID

data class ChecklistUiState(
    val baby: BabyEntity? = null,
    val noBaby: Boolean = false,
    val rows: List<ChecklistRowUi> = emptyList(),
    val notificationDenied: Boolean = false,
    val exactAlarmDenied: Boolean = false,
    val editor: ChecklistEditorState? = null,
    val deletingId: UUID? = null,
    val error: String? = null,
)
