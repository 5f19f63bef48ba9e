/*
 * Soft-deletes a baby by id and then leaves the current screen by popping the back stack; a
 * failure in either step is passed to parentError, and its result is stored in formError for the
 * caller to show.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.parentError
import java.util.UUID

internal suspend fun deleteBaby(
    repository: BabyRepository,
    id: String,
    navController: NavHostController,
    context: Context,
    formError: MutableState<String?>,
) {
    try {
        // A malformed id makes UUID.fromString throw, and that is handled here the same way as a
        // repository failure.
        repository.softDelete(UUID.fromString(id))
    } catch (e: Exception) {
        formError.value = context.parentError("Baby", "删除宝宝失败", e, R.string.record_delete_failed)
        return
    }
    try {
        navController.popBackStack()
    } catch (e: Exception) {
        formError.value = context.parentError("Baby", "删除宝宝失败", e, R.string.record_delete_failed)
    }
}
