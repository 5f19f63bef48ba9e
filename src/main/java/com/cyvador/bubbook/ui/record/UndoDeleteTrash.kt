/*
 * Leaves the form for the home entry after trashing and passes it the trashed id and time so the
 * deletion can be undone.
 */
package com.cyvador.bubbook.ui.record

import androidx.navigation.NavHostController
import java.util.UUID

/**
 * 丢进回收站后回首页：把被删记录的 id 和时间交给首页，供撤销使用。
 */
private suspend fun undoDeleteTrash(
    navController: NavHostController,
    trashedId: UUID,
    updatedAt: Long,
): Boolean {
    // getBackStackEntry throws if no "home" entry is on the back stack.
    val home = navController.getBackStackEntry("home")
    // The id is stored as a string, so the reader must parse it back into a UUID.
    home.savedStateHandle["undo_delete_id"] = trashedId.toString()
    home.savedStateHandle["undo_delete_at"] = updatedAt
    return navController.popBackStack()
}
