/*
 * Ends and saves whichever timer occupies the live slot, and only after that succeeds starts the
 * pending one, so two timers never run at once.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.timer.LiveTimerActions

import java.util.concurrent.CancellationException

/**
 * 先结束并保存进行中的计时，再切换到待开始的那条计时；保存失败时只显示表单错误。
 */
internal suspend fun saveAndToggleLiveTimer(
    context: Context,
    live: TimerSessions.OccupyingLive,
    which: String,
    sleepToggle: () -> Unit,
    walkToggle: () -> Unit,
    breastToggle: (FeedSide) -> Unit,
    formError: MutableState<String>,
) {
    try {
        LiveTimerActions.save(context, live.type)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation ends the call instead of showing up as a form
        // error.
        throw e
    } catch (e: Exception) {
        formError.value =
            context.parentError("Record", "结束进行中的活动失败", e, R.string.record_save_failed)
        return
    }
    when (which) {
        "sleep" -> sleepToggle()
        "walk" -> walkToggle()
        // which must be "sleep", "walk" or a FeedSide enum name; any other value throws after the
        // save has already happened.
        FeedSide.LEFT.name, FeedSide.RIGHT.name -> breastToggle(FeedSide.valueOf(which))
        else -> error("未知的待开始: $which")
    }
}
