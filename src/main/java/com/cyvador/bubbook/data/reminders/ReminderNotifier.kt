/*
 * Posts a system notification when an interval reminder comes due, and makes tapping it reopen
 * MainActivity for the right user, baby and reminder type. notify checks the notification
 * permission, makes sure the channel exists, builds a launch intent that carries the ids both in a
 * data URI and as extras, wraps that intent in a PendingIntent and posts it. ensureDefaultChannel
 * is a shared helper that names any channel from a localized string resource.
 */
package com.cyvador.bubbook.data.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage

import java.util.UUID

object ReminderNotifier {
    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * match or the notification has no channel to post to.
     */
    const val CHANNEL_ID = "interval_reminders"

    fun ensureChannel(context: Context) {
        ensureDefaultChannel(context, CHANNEL_ID, R.string.reminder_channel_name)
    }

    /** 提醒时刻发一条系统通知；通知权限关闭时不发，返回 false */
    fun notify(
        context: Context,
        userId: String,
        babyId: UUID,
        babyName: String,
        type: String,
        hours: Int,
    ): Boolean {
        // Returns before any channel or intent work, so a false result means nothing was created
        // or posted.
        if (!ReminderPermissions.notificationsEnabled(context)) return false
        ensureChannel(context)
        // 通知字符串渲染到用户选择的语种
        val ctx = context.forAppLanguage()
        val launch = Intent(context, MainActivity::class.java).apply {
            // Every PendingIntent here uses request code 0, and extras do not count toward
            // PendingIntent identity while the data URI does. Giving each (user, baby, type) its
            // own URI, for example two types for the same baby ending in different last path
            // segments, keeps FLAG_UPDATE_CURRENT from overwriting one reminder's extras with
            // another's.
            data = Uri.Builder()
                .scheme("mybabysitter")
                .authority("reminder")
                .appendPath(userId)
                .appendPath(babyId.toString())
                .appendPath(type)
                .build()
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
            // SINGLE_TOP reuses a running MainActivity and delivers the intent to it instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("reminder_type", type)
            putExtra("reminder_baby_id", babyId.toString())
            putExtra("reminder_user_id", userId)
        }
        val pending = PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The builder uses the original context, but the title and body strings come from the
        // localized ctx.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(ctx.getString(ReminderTypes.notifyTitleRes(type)))
            .setContentText(
                "$babyName · " + ctx.getString(
                    R.string.reminder_body, ctx.getString(ReminderTypes.titleRes(type)), hours
                )
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The tag "reminder:<babyId>:<type>" with id 0 means a later reminder of the same type for
        // the same baby replaces the one already shown, while different types or babies appear
        // side by side.
        NotificationManagerCompat.from(context)
            .notify("reminder:$babyId:$type", 0, notification)
        return true
    }
}

/** 按应用语种的资源名创建通知渠道 */
fun ensureDefaultChannel(context: Context, channelId: String, nameRes: Int) {
    // Only the channel name is localized; the NotificationManager comes from the caller's context.
    val ctx = context.forAppLanguage()
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(
        NotificationChannel(channelId, ctx.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT),
    )
}
