/*
 * Handles a checklist alarm broadcast by reading the item, baby, user, cycle key and due time from
 * the intent, then working off the main thread. Inside one database transaction it checks that the
 * same user is still signed in, that the baby and item still match, and that
 * ChecklistNextFire.shouldFire approves this cycle against the last notified key. It then posts
 * the notification and records the cycle key. After the transaction, ChecklistScheduler
 * reschedules the item whether or not anything was shown.
 */
package com.cyvador.bubbook.data.checklist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.room.withTransaction
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.reminders.AlarmDelivery
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 清单到点：触发一次系统通知 + 重新排下一次。 */
class ChecklistAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // A missing item_id or baby_id extra, or a malformed UUID, throws here before any async
        // work starts.
        val itemId = UUID.fromString(
            intent.getStringExtra("item_id")
                ?: error("清单闹钟缺少 item_id"),
        )
        val babyId = UUID.fromString(
            intent.getStringExtra("baby_id")
                ?: error("清单闹钟缺少 baby_id"),
        )
        val scheduledUserId = intent.getStringExtra("user_id")
        val scheduledKey = intent.getStringExtra("cycle_key")
        // This is null only when the extra is absent, so a stored 0 still counts as a real due
        // time.
        val scheduledDueAt = if (intent.hasExtra("due_at")) {
            intent.getLongExtra("due_at", 0L)
        } else {
            null
        }
        // goAsync keeps the broadcast alive past onReceive, and the finally block finishes it even
        // if fire throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                fire(context.applicationContext, itemId, babyId, scheduledUserId, scheduledKey, scheduledDueAt)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun fire(
        context: Context,
        itemId: UUID,
        babyId: UUID,
        scheduledUserId: String?,
        scheduledKey: String?,
        scheduledDueAt: Long?,
    ) {
        val database = BabyDatabase.getDatabase(context)
        // Alarms missing the user, cycle key or due time never notify and only fall through to the
        // reschedule.
        if (scheduledUserId != null && scheduledKey != null && scheduledDueAt != null) {
            database.withTransaction {
                val userId = currentLocalUserId(context)
                // An alarm scheduled for another account is dropped, so a switched user never sees
                // it.
                if (userId != scheduledUserId) return@withTransaction
                val baby = database.babyDao().getBabyByIdForUser(babyId, userId) ?: return@withTransaction
                val entity = database.checklistItemDao().getById(itemId) ?: return@withTransaction
                // Guards against an item id that now belongs to a different baby than the alarm
                // carried.
                if (entity.babyId != babyId) return@withTransaction
                val zone = ZoneId.systemDefault()
                val notifiedStore = ChecklistNotifiedStore(context)
                val shouldFire = ChecklistNextFire.shouldFire(
                    item = entity,
                    scheduledKey = scheduledKey,
                    scheduledDueAt = scheduledDueAt,
                    nowMillis = System.currentTimeMillis(),
                    zone = zone,
                    notifiedKey = notifiedStore.get(userId, babyId, itemId),
                )
                if (!shouldFire) return@withTransaction
                // 通知前再确认当前登录用户未变
                if (currentLocalUserId(context) != userId) return@withTransaction
                val disposition = ChecklistNotifier.notify(
                    context = context,
                    userId = userId,
                    babyId = babyId,
                    itemId = itemId,
                    babyName = baby.nickName,
                    title = entity.title,
                    scheduleKind = entity.scheduleKind,
                    intervalHours = entity.intervalHours,
                )
                // The cycle key is stored only when the delivery counts as consumed; otherwise the
                // stored key is left as it was.
                if (AlarmDelivery.shouldConsume(disposition)) {
                    notifiedStore.set(userId, babyId, itemId, scheduledKey)
                }
            }
        }
        // This runs outside the transaction on every path, including early returns, so the next
        // alarm is always requested.
        ChecklistScheduler.get(context).rescheduleNow(itemId)
    }

    companion object {
        const val ACTION = "com.cyvador.bubbook.CHECKLIST_ALARM"
    }
}
