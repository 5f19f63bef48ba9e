/*
 * Handles reminder alarm broadcasts by validating the intent extras and then working off the main
 * thread. Inside one Room transaction it checks that the scheduling account is still the current
 * one and that the baby, an undeleted rule and a latest record exist. If NextFireCalculator
 * approves, it posts a notification and stores the cycle key. Rescheduling for that baby and type
 * follows in every case that does not throw.
 */
package com.cyvador.bubbook.data.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.room.withTransaction
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // A missing baby_id or type fails checkNotNull with IllegalStateException, and a malformed
        // id makes UUID.fromString throw. A missing user_id or cycle_key is allowed.
        val babyId = UUID.fromString(checkNotNull(intent.getStringExtra("baby_id")) { "提醒闹钟缺少 baby_id" })
        val type = checkNotNull(intent.getStringExtra("type")) { "提醒闹钟缺少 type" }
        val userId = intent.getStringExtra("user_id")
        val cycleKey = intent.getStringExtra("cycle_key")
        ReminderTypes.requireCovered(type)
        // goAsync keeps the broadcast alive past onReceive, and finish in the finally block
        // releases it even when fire throws.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                fire(context.applicationContext, babyId, type, userId, cycleKey)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val ACTION = "com.cyvador.bubbook.REMINDER_ALARM"
    }

    private suspend fun fire(
        context: Context,
        babyId: UUID,
        type: String,
        scheduledUserId: String?,
        scheduledKey: String?
    ) {
        val db = BabyDatabase.getDatabase(context)
        // If either the user id or the cycle key is missing, no notification is attempted and only
        // rescheduling runs.
        if (scheduledUserId != null && scheduledKey != null) {
            // 在同一 transaction 中完成：账号校验 → 条件重验 → 通知 → 去重标记。
            db.withTransaction {
                val currentUserId = currentLocalUserId(context)
                if (currentUserId != scheduledUserId) return@withTransaction
                // 条件重验：宝宝不存在、规则被删或没有最新记录时不通知。
                val baby = db.babyDao().getBabyByIdForUser(babyId, currentUserId) ?: return@withTransaction
                val rule = db.reminderRuleDao().getByBabyAndType(babyId, type)
                if (rule == null || rule.deleted) return@withTransaction
                val latest = db.traceDao().getLatestByBabyAndType(babyId, type)
                    ?: return@withTransaction
                val notifiedStore = ReminderNotifiedStore(context)
                val present = System.currentTimeMillis()
                // The stored value for this user, baby and type goes to shouldFire along with the
                // scheduled key, latest record and interval.
                val lastNotified = notifiedStore.get(currentUserId, babyId, type)
                val shouldDeliver = NextFireCalculator.shouldFire(
                    scheduledKey,
                    latest.id,
                    latest.time,
                    rule.intervalHours,
                    present,
                    lastNotified
                )
                if (!shouldDeliver) return@withTransaction
                // 发通知前再次确认当前账号仍是触发用户。
                val latestUserId = currentLocalUserId(context)
                if (latestUserId != currentUserId) return@withTransaction
                val delivered = ReminderNotifier.notify(
                    context,
                    currentUserId,
                    babyId,
                    baby.nickName,
                    type,
                    rule.intervalHours
                )
                // The key is written only when the delivery result counts as consumed, so an
                // unconsumed result leaves the earlier value in place.
                if (AlarmDelivery.shouldConsume(delivered)) {
                    notifiedStore.set(currentUserId, babyId, type, scheduledKey)
                }
            }
        }
        // Early returns inside the transaction still reach this line, so the next alarm gets
        // scheduled.
        ReminderScheduler.get(context).reschedule(babyId, type)
    }
}
