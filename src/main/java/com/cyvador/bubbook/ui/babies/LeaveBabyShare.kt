/*
 * Leaves a shared baby through the sync repository and, on success, closes the leave dialog and
 * pops the current screen off the navigation stack. On any exception, including a null id, it sets
 * an error message and closes the dialog without navigating.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.sync.SyncRepository
import java.util.UUID

private suspend fun leaveBabyShare(
    syncRepo: SyncRepository,
    id: UUID?,
    navController: NavHostController,
    context: Context,
    showLeave: MutableState<Boolean>,
    error: MutableState<String>,
) {
    try {
        syncRepo.leaveBaby(id!!)
        showLeave.value = false
        navController.popBackStack()
    } catch (e: Exception) {
        error.value = context.parentError("Baby", "退出共享失败", e, R.string.copy_couldn_t_leave)
        showLeave.value = false
    }
}
