/*
 * Removes the user from a shared baby through the sync repository, then pops the navigation back
 * stack; a failure in either step stores the exit-failed message in formError.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.sync.SyncRepository
import java.util.UUID

internal suspend fun leaveSharedBaby(
    syncRepository: SyncRepository,
    id: String,
    navController: NavHostController,
    context: Context,
    formError: MutableState<String?>,
) {
    try {
        syncRepository.leaveBaby(UUID.fromString(id))
    } catch (e: Exception) {
        formError.value = context.parentError("Baby", "退出共享失败", e, R.string.babies_exit_failed)
        // Returning here keeps the user on this screen when leaving fails, so navigation only
        // happens after a successful leave.
        return
    }
    try {
        navController.popBackStack()
    } catch (e: Exception) {
        formError.value = context.parentError("Baby", "退出共享失败", e, R.string.babies_exit_failed)
    }
}
