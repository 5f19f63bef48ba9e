/*
 * Reacts to appearance-boundary alarms and to boot, clock and time-zone changes. It reads the
 * saved appearance choice, re-syncs the appearance schedule through AppearanceScheduler and
 * refreshes widgets only in schedule mode. The work runs off the main thread while the broadcast
 * is held open.
 */
package com.cyvador.bubbook.data.datastore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 外观边界广播接收器：收到外观边界闹钟或开机 / 时间 / 时区变更广播时，
 * 重新同步外观调度，并在定时模式下刷新小部件。
 */
class AppearanceAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any action outside ACTIONS returns before goAsync, so nothing stays pending.
        if (intent.action !in ACTIONS) return
        // goAsync keeps the broadcast alive past onReceive. The finally block calls finish even if
        // reading the store or syncing throws.
        val pending = goAsync()
        // The application context is used because the coroutine outlives this receiver call.
        val context = context.applicationContext
        // Each broadcast gets its own scope on the IO dispatcher. Nothing cancels it, so it ends
        // when the launched block completes.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val choice = AppearanceStore.choice(context).first()
                AppearanceScheduler.syncNow(context)
                // 仅在定时模式下刷新小部件。
                if (choice.mode == AppearanceMode.Schedule) WidgetRefresh.all(context)
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * ACTION is the explicit action the boundary alarm carries. ACTIONS is the full set onReceive
     * accepts.
     */
    companion object {
        // 外观边界闹钟携带的显式 action。
        const val ACTION = "com.cyvador.bubbook.APPEARANCE_BOUNDARY"

        // 本接收器处理的 action：外观边界，以及开机、系统时间 / 时区被改。
        val ACTIONS = setOf(
            ACTION,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )
    }
}
