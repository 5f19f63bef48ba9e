/*
 * Leaves a trashed record's id and update time in the "home" entry's saved state, then pops the
 * form and returns whether the pop succeeded.
 */
package com.cyvador.bubbook.ui.record

import androidx.navigation.NavHostController
import java.util.UUID

internal suspend fun undoTrashFromForm(
    navController: NavHostController,
    trashedId: UUID,
    updatedAt: Long,
): Boolean {
    val previous = navController.getBackStackEntry("home")
    previous.savedStateHandle["undo_delete_id"] = trashedId.toString()
    previous.savedStateHandle["undo_delete_at"] = updatedAt
    return navController.popBackStack()
}
