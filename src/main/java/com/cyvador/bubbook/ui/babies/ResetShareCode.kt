/*
 * Asks the repository for a fresh share code for a baby, stores it in Compose state and shows a
 * reset notice; any exception instead sets the error message.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.parentError
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

private suspend fun resetShareCode(
    repository: BabyRepository,
    id: UUID?,
    context: Context,
    shareCode: MutableState<String>,
    infoMessage: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        // A null id throws a NullPointerException here, which the catch below also turns into the
        // reset error.
        val next = repository.resetShareCode(id!!)
        shareCode.value = next
        infoMessage.value = context.getString(R.string.copy_code_reset)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = context.parentError("Baby", "重置分享码失败", e, R.string.copy_couldn_t_reset)
    }
}
