/*
 * Handles the alarm broadcast for a formula expiry reminder and posts its notification. onReceive
 * checks the action and extras, then reloads the item on an IO coroutine kept alive by goAsync. It
 * requires the item to still exist and its recomputed expiry to match the one carried in the
 * intent. It also requires the current local user to see a baby owned by the item's owner, and
 * that user must be unchanged across that lookup, before notify posts. Last, it asks AlarmDelivery
 * whether to call markFired on FormulaExpiryScheduler for this item and expiry.
 */
package com.cyvador.bubbook.data.inventory

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.reminders.AlarmDelivery
import com.cyvador.bubbook.data.reminders.ReminderPermissions
import com.cyvador.bubbook.data.reminders.ensureDefaultChannel

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 奶粉过期当天的提醒。
 */
class FormulaExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, and a missing item_id or expiry extra ends silently with
        // nothing marked.
        if (intent.action != ACTION) return
        val itemId = intent.getStringExtra("item_id") ?: return
        val scheduledExpiry = intent.getStringExtra("expiry") ?: return
        val entityId = UUID.fromString(itemId)

        // pending.finish in the finally must run on every path, including early returns and
        // exceptions, so the broadcast is always released.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val db = BabyDatabase.getDatabase(context)
                val item = db.householdSupplyDao().getById(entityId)
                // 通知前再核对一遍：物品仍在，且到期日与排闹钟时一致
                val live = item != null && !item.deleted &&
                    FormulaExpiry.expiryDate(item)?.toString() == scheduledExpiry
                val notified = if (!live) false else {
                    val item = checkNotNull(item)
                    val liberateAuthoritySnapshot = currentLocalUserId(context)
                    // 当前用户须能看到该物品所属者的宝宝
                    val isMember = db.babyDao().getBabiesForUser(liberateAuthoritySnapshot)
                        .any { it.ownerUserId == item.ownerUserId }
                    // These early returns skip markFired entirely, unlike the not-live path.
                    if (!isMember) return@launch
                    // 期间切换了账号就不发
                    if (currentLocalUserId(context) != liberateAuthoritySnapshot) return@launch
                    notify(context, item)
                }
                // When the item is gone or changed, notified is false and the second argument is
                // true.
                if (AlarmDelivery.shouldConsume(notified, !live)) {
                    FormulaExpiryScheduler.get(context).markFired(entityId, scheduledExpiry)
                }
            } finally {
                pending.finish()
            }
        }
    }

    /** true = 真发了出去；调用方据此决定闹钟证据收不收。 */
    private fun notify(context: Context, item: HouseholdSupplyItemEntity): Boolean {
        // With notifications disabled nothing is posted and false is returned.
        if (!ReminderPermissions.notificationsEnabled(context)) return false
        val td = context.forAppLanguage()  // 按应用语言取文案
        ensureDefaultChannel(context, CHANNEL_ID, R.string.formula_expiry_channel)

        // 点通知回到 app
        val openApp = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every such notification shares one
        // PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            context, 0, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(td.getString(R.string.formula_expiry_title))
            .setContentText(td.getString(R.string.formula_expiry_body, item.name))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // 固定 tag + id=0：每件物品至多一条通知
        NotificationManagerCompat.from(context).notify("formula:${item.id}", 0, notification)
        return true
    }

    companion object {
        const val ACTION = "com.cyvador.bubbook.FORMULA_EXPIRY"
        const val CHANNEL_ID = "formula_expiry"
    }
}
