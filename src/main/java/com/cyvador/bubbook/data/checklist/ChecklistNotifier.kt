/*
 * Posts a reminder notification for one checklist item, but only if notifications are allowed, and
 * first makes sure the channel exists. The text joins the baby's name with a localized subtitle
 * chosen by schedule kind. Tapping it opens MainActivity through a checklist deep link that
 * carries the user, baby and item ids. The return value tells whether a notification was posted.
 */
package com.cyvador.bubbook.data.checklist

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.reminders.ReminderPermissions
import com.cyvador.bubbook.data.reminders.ensureDefaultChannel
import java.util.UUID

object ChecklistNotifier {

    const val CHANNEL_ID = "checklist_reminders"

    fun ensureChannel(context: Context) {
        ensureDefaultChannel(context, CHANNEL_ID, R.string.checklist_channel_name)
    }

    fun notify(
        context: Context,
        userId: String,
        babyId: UUID,
        itemId: UUID,
        babyName: String,
        title: String,
        scheduleKind: String,
        intervalHours: Int?,
    ): Boolean {
        // Returns false before building anything, so callers can tell a skipped reminder from a
        // posted one.
        if (!ReminderPermissions.notificationsEnabled(context)) return false
        ensureChannel(context)
        val localized = forAppLanguage(context)

        val subtitle: String = when (scheduleKind) {
            "daily" -> localized.getString(R.string.checklist_notify_daily)
            "weekly" -> localized.getString(R.string.checklist_notify_weekly)
            "monthly" -> localized.getString(R.string.checklist_notify_monthly)
            "interval" -> {
                // An interval item without intervalHours throws IllegalStateException here. With
                // intervalHours = 6, checklist_notify_interval is formatted with 6.
                val hours = checkNotNull(intervalHours) { "间隔事项必须有间隔小时" }
                localized.getString(R.string.checklist_notify_interval, hours)
            }
            "interval_days" -> localized.getString(R.string.checklist_title)
            else -> error("未知清单调度: $scheduleKind")
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            data =
                Uri.Builder()
                    .scheme("mybabysitter")
                    .authority("checklist")
                    .appendPath(userId)
                    .appendPath(babyId.toString())
                    .appendPath(itemId.toString())
                    .build()
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_checklist", true)
            putExtra("checklist_baby_id", babyId.toString())
            putExtra("checklist_user_id", userId)
        }
        // The request code is always 0, but each item still gets its own PendingIntent because its
        // data URI differs. FLAG_UPDATE_CURRENT refreshes the extras when the same item fires
        // again.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle(title)
                .setContentText("$babyName · $subtitle")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

        // The tag checklist:<itemId> with id 0 makes a later reminder for the same item replace
        // the earlier one instead of stacking.
        NotificationManagerCompat.from(context).notify("checklist:$itemId", 0, notification)
        return true
    }
}
