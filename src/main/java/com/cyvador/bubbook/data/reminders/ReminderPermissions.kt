/*
 * The two permissions that reminder, checklist and formula-expiry notifications depend on.
 */
package com.cyvador.bubbook.data.reminders

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object ReminderPermissions {
    /** 应用通知是否可发（含 API 33 起的 POST_NOTIFICATIONS 授权）。 */
    fun notificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** 是否可挂精确闹钟；API 31 以下恒为 true。 */
    fun exactAlarmEnabled(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
}
