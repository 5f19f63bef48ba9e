/*
 * Handles the lock-screen timer notification buttons: pause and resume change the timer through
 * LiveTimerActions, always re-run LiveTimerLauncher.ensure, and refresh widgets in the background
 * only when the action reports a change, while save runs in a coroutine and logs its expected
 * failures.
 */
package com.cyvador.bubbook.ui.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.traces.TraceStaleException
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 锁屏计时通知按钮：暂停 / 继续 / 结束保存。 */
class LiveTimerReceiver : BroadcastReceiver() {

    /**
     * Any action other than the three constants makes error() throw IllegalStateException out of
     * onReceive.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            ACTION_PAUSE -> {
                val changed = try {
                    LiveTimerActions.pause()
                } catch (e: IllegalStateException) {
                    AppLog.e(TAG, "锁屏暂停失败: ${e.message}", e)
                    false
                }
                LiveTimerLauncher.ensure(app)
                if (changed) refreshWidgetsAsync(app)
            }
            ACTION_RESUME -> {
                val changed = try {
                    LiveTimerActions.resume()
                } catch (e: IllegalStateException) {
                    AppLog.e(TAG, "锁屏继续失败: ${e.message}", e)
                    false
                }
                LiveTimerLauncher.ensure(app)
                if (changed) refreshWidgetsAsync(app)
            }
            ACTION_SAVE -> {
                // goAsync 让广播在保存协程结束前保持存活，结束后再 finish。
                val pendingResult = goAsync()
                // Main.immediate starts the save at once on the main thread that delivered the
                // broadcast, rather than queuing it.
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    try {
                        LiveTimerActions.save(app)
                    } catch (e: IllegalStateException) {
                        // Only these two exception types are logged and swallowed; any other
                        // exception still passes through the finally block and propagates.
                        AppLog.e(TAG, "锁屏结束保存失败: ${e.message}", e)
                    } catch (e: TraceStaleException) {
                        AppLog.e(TAG, "锁屏结束保存遇到记录已变: ${e.message}", e)
                    } finally {
                        // Runs on every path so the pending broadcast is always released.
                        pendingResult.finish()
                    }
                }
            }
            else -> error("未知锁屏计时动作: ${intent.action}")
        }
    }

    /**
     * Must be called synchronously inside onReceive so goAsync can keep the broadcast alive until
     * the widget refresh on the Default dispatcher finishes.
     */
    private fun refreshWidgetsAsync(app: Context) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                WidgetRefresh.all(app)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val ACTION_PAUSE = "com.cyvador.bubbook.LIVE_TIMER_PAUSE"
        const val ACTION_RESUME = "com.cyvador.bubbook.LIVE_TIMER_RESUME"
        const val ACTION_SAVE = "com.cyvador.bubbook.LIVE_TIMER_SAVE"
        private const val TAG = "LiveTimerReceiver"
    }
}
