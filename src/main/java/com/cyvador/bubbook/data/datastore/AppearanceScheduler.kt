/*
 * Keeps a single exact wake-up alarm aimed at the next day/night boundary while the mode is
 * Schedule. syncNow reads the current choice. It cancels the alarm when the mode is anything else
 * or exact alarms are not permitted. Otherwise it computes the next boundary in the system zone
 * and sets the alarm. syncNow and cancel build the same PendingIntent identity from one request
 * code and action, so a later sync replaces the earlier alarm and cancel can find it.
 */
package com.cyvador.bubbook.data.datastore

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.cyvador.bubbook.data.diagnostics.AppLog

import java.time.ZoneId

import kotlinx.coroutines.flow.first

/**
 * 「按时间」外观调度：对 [AppearanceAlarmReceiver] 挂载一次性 exact alarm，
 * 用 `setExactAndAllowWhileIdle` 保证精度。
 */
object AppearanceScheduler {
    private const val REQUEST = 4280400
    private const val TAG = "AppearanceScheduler"

    suspend fun syncNow(context: Context) {
        val app = context.applicationContext
        // Takes only the first value from the store's flow, so this is a one-time read rather than
        // a subscription.
        val choice = AppearanceStore.choice(app).first()
        if (choice.mode != AppearanceMode.Schedule) {
            cancel(app)
            return
        }
        val now = System.currentTimeMillis()
        val next =
            nextAppearanceBoundaryMillis(
                nowMillis = now,
                dayMinute = choice.dayMinute,
                nightMinute = choice.nightMinute,
                zone = ZoneId.systemDefault(),
            )
        val alarm = app.getSystemService(AlarmManager::class.java)!!
        if (!canScheduleExact(alarm)) {
            // 无精确闹钟权限：取消已挂的闹钟并跳过
            AppLog.w(TAG, "无精确闹钟权限，跳过挂载")
            cancel(app)
            return
        }
        val pending = pending(app, create = true) ?: error("无法创建外观闹钟")
        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending)
    }

    fun cancel(context: Context) {
        val app = context.applicationContext
        val alarm = app.getSystemService(AlarmManager::class.java)!!
        // With FLAG_NO_CREATE the lookup returns null when no matching intent exists, so there is
        // nothing to cancel.
        val pending = pending(app, create = false) ?: return
        alarm.cancel(pending)
        pending.cancel()
    }

    private fun pending(
        context: Context,
        create: Boolean,
    ): PendingIntent? {
        val intent =
            Intent(context, AppearanceAlarmReceiver::class.java).apply {
                action = "com.cyvador.bubbook.APPEARANCE_BOUNDARY"
            }
        val flags =
            PendingIntent.FLAG_IMMUTABLE or
                if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        return PendingIntent.getBroadcast(context, REQUEST, intent, flags)
    }

    private fun canScheduleExact(alarm: AlarmManager): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 on, exact alarms need a grant that can be withheld; older versions
            // always allow them.
            alarm.canScheduleExactAlarms()
        } else {
            true
        }
}
