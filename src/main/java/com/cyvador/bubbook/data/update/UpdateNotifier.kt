/*
 * Builds and posts the self-update notifications. They all share the service's foreground id, so
 * a later one replaces the earlier and cancel clears whichever is shown.
 */
package com.cyvador.bubbook.data.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage

/**
 * Every builder below goes through the private builder, so each notification lands on CHANNEL_ID
 * with the same small icon, and notify and cancel both use the single NOTIFICATION_ID.
 */
object UpdateNotifier {
    /**
     * Public so other code can refer to the same channel; the channel is created with
     * IMPORTANCE_LOW.
     */
    const val CHANNEL_ID = "app_update"
    private const val NOTIFICATION_ID = 3001

    /**
     * The channel name is read through forAppLanguage, so it follows the in-app language instead
     * of the system one. Creating a channel whose id already exists keeps one channel, so calling
     * this repeatedly is harmless.
     */
    fun ensureChannel(context: Context) {
        val name = context.forAppLanguage().getString(R.string.notif_update_channel)
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * A null percent gives an indeterminate bar with no text line. For example, 42 gives a bar at
     * 42 of 100 and the progress text. Ongoing keeps it from being swiped away, and
     * setOnlyAlertOnce stops each percent update from alerting again.
     */
    fun progress(context: Context, versionName: String, percent: Int?): Notification {
        val ctx = context.forAppLanguage()
        // The cancel button sends UpdateInstallService.cancelIntent to the service. The
        // PendingIntent is immutable because nothing needs to fill in extras.
        val cancel = PendingIntent.getService(
            context, 0, UpdateInstallService.cancelIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return builder(context)
            .setContentTitle(ctx.getString(R.string.notif_update_downloading, versionName))
            .setContentText(percent?.let { ctx.getString(R.string.notif_update_progress, it) })
            .setProgress(100, percent ?: 0, percent == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, ctx.getString(R.string.notif_update_cancel), cancel)
            .build()
    }

    /**
     * Tapping opens this app's unknown-sources settings page, and auto-cancel removes the
     * notification on that tap.
     */
    fun awaitingPermission(context: Context, versionName: String): Notification {
        val ctx = context.forAppLanguage()
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        return builder(context)
            .setContentTitle(ctx.getString(R.string.update_notif_allow, versionName))
            .setContentText(ctx.getString(R.string.copy_allow_installing_unknown_apps_tap_to_ena))
            .setContentIntent(activity(context, settings))
            .setAutoCancel(true)
            .build()
    }

    /**
     * Tapping starts the system install confirm activity from confirmIntent; see activity for the
     * NEW_TASK copy.
     */
    fun readyToInstall(context: Context, versionName: String, confirmIntent: Intent): Notification {
        val ctx = context.forAppLanguage()
        return builder(context)
            .setContentTitle(ctx.getString(R.string.update_notif_ready, versionName))
            .setContentText(ctx.getString(R.string.notif_update_ready))
            .setContentIntent(activity(context, confirmIntent))
            .setAutoCancel(true)
            .build()
    }

    /**
     * The title comes from app-language resources, but message is shown exactly as given.
     */
    fun failed(context: Context, message: String): Notification =
        builder(context)
            .setContentTitle(context.forAppLanguage().getString(R.string.notif_update_failed))
            .setContentText(message)
            .setAutoCancel(true)
            .build()

    /** Posts [notification]; does nothing while notifications are off. */
    @android.annotation.SuppressLint("MissingPermission")
    fun notify(context: Context, notification: Notification) {
        val manager = NotificationManagerCompat.from(context)
        // When this returns early, the notification is dropped and not queued, so a later call
        // must post it again.
        if (!manager.areNotificationsEnabled()) return
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * The channel is ensured on every build, so posting never depends on ensureChannel having been
     * called first.
     */
    private fun builder(context: Context): NotificationCompat.Builder {
        ensureChannel(context)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_update)
    }

    /**
     * The intent is copied before NEW_TASK is added, so the caller's intent stays unchanged.
     * NEW_TASK is needed because the activity starts from outside any task.
     */
    private fun activity(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            context, 0, Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
