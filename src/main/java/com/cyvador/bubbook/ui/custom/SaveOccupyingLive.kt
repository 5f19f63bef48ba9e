/*
 * Ends a running live timer by saving it, then lets the caller retry its blocked action, reporting
 * a failed save on the form's error state.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.timer.LiveTimerActions
import java.util.concurrent.CancellationException

/**
 * Saves the live timer that occupies the slot, then runs [again].
 * Cancellation is rethrown; any other failure is written to [formError]
 * via [parentError] and [again] is skipped.
 */
internal suspend fun saveOccupyingLive(
    context: Context,
    live: TimerSessions.OccupyingLive,
    again: () -> Unit,
    formError: MutableState<String?>,
) {
    try {
        LiveTimerActions.save(context, live.type)
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating instead of turning it into a form
        // error.
        throw e
    } catch (e: Exception) {
        // Any earlier formError value is overwritten with the result of parentError, which
        // receives the exception and the record_save_failed resource.
        formError.value = context.parentError(
            "Record", "结束进行中的活动失败", e,
            R.string.record_save_failed,
        )
        return
    }
    again()
}

/** Saves the live session that keeps [except] (of custom type [exceptCustomTypeId]) from starting. */
suspend fun TimerSessions.endOccupying(context: Context, except: String, exceptCustomTypeId: String? = null) {
    val live = occupyingLive(except, exceptCustomTypeId) ?: return
    LiveTimerActions.save(context, live.type)
}
