/*
 * Pops back after a trash, leaving the trashed trace's id string and updatedAt on the "home"
 * entry.
 */
package com.cyvador.bubbook.ui.custom

import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.traces.TraceEntity

// Undo 信息写到 home back stackEntry 的 SavedStateHandle，然后返回。
internal fun undoTrashedRecord(navController: NavHostController, trashed: TraceEntity): Boolean {
    // getBackStackEntry throws if "home" is not on the back stack. The result is false when
    // nothing was popped.
    val home = navController.getBackStackEntry("home")
    home.savedStateHandle["undo_delete_id"] = trashed.id.toString()
    home.savedStateHandle["undo_delete_at"] = trashed.updatedAt
    return navController.popBackStack()
}
