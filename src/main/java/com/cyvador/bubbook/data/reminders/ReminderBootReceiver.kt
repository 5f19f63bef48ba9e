/*
 * On boot, a clock change or a time zone change, the receiver re-arms reminder, checklist and
 * formula expiry alarms in that order on an IO coroutine. goAsync keeps the broadcast open until
 * the finally block calls finish, so the process stays alive while rescheduling runs.
 */
package com.cyvador.bubbook.data.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 开机、系统时间变更、时区变更时重新挂载提醒、梳理单和保质期闹钟。
 */
class ReminderBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts with no action, or with an action outside TRIGGER_ACTIONS, return before goAsync,
    // so no pending result is left open.
    val action = intent.action ?: return
    if (action !in TRIGGER_ACTIONS) return
    // 在 IO 协程里异步重挂，完成后再结束广播。
    val pending = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      try {
        ReminderScheduler.get(context).rescheduleAllNow()
        // 重挂梳理单闹钟。
        ChecklistScheduler.get(context).rescheduleAllNow()
        // 重挂临近保质期闹钟。
        FormulaExpiryScheduler.get(context).rescheduleAllNow()
        // Logged only when all three reschedules complete. If one throws, the later ones are
        // skipped, but finish still runs.
        AppLog.i(TAG, "系统事件重挂完成：$action")
      } finally {
        // 未调 finish() 回调返回后应用可能立刻被回收，异步挂闹钟会被打断。
        pending.finish()
      }
    }
  }

  companion object {
    private const val TAG = "ReminderBootReceiver"

    private val TRIGGER_ACTIONS = setOf(
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_TIME_CHANGED,
      Intent.ACTION_TIMEZONE_CHANGED,
    )
  }
}
