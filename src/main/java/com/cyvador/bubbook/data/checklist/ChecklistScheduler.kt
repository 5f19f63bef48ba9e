/*
 * Keeps one exact alarm per checklist item in step with the database. The public reschedule calls
 * only launch work on a background scope, and rescheduleNow does the real work inside a Room
 * transaction: it loads the item, checks that its baby belongs to the current local user, asks
 * ChecklistNextFire.decide for a time, then arms or cancels the alarm. Catch-up suppression state
 * lives only in the instance, so callers must share the singleton from get. Cancelling targets
 * both intent forms, with and without a data URI, because both use the same request code.
 */
package com.cyvador.bubbook.data.checklist

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.room.withTransaction
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.reminders.ReminderPermissions
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 宝宝清单到期提醒的精确闹钟调度器：每个清单项按 [ChecklistNextFire.decide] 的决策
 * 挂一枚精确闹钟或取消已有闹钟。
 */
internal class ChecklistScheduler private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.checklistItemDao()
    /**
     * Per-user, per-baby, per-item store of the last notification time, passed to decide.
     */
    private val notified = ChecklistNotifiedStore(appContext)

    /** 独立的后台作用域（SupervisorJob + Dispatchers.IO）。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 非 null 时，该宝宝的补报（catch-up）闹钟不挂载，而是取消。
     */
    @Volatile
    private var catchUpSuppressedBabyId: UUID? = null

    /**
     * Only one baby can be suppressed at a time: suppressing B replaces A. Turning suppression off
     * clears it only when the id matches, so a late "off" for A leaves B suppressed.
     */
    fun setSuppressCatchUpAlarms(babyId: UUID, suppress: Boolean) {
        if (suppress) {
            catchUpSuppressedBabyId = babyId
        } else if (catchUpSuppressedBabyId == babyId) {
            catchUpSuppressedBabyId = null
        }
    }

    /**
     * 重排单个清单项的闹钟。**不阻塞调用方**——真正的 DB 读取发生在
     * scope(Dispatchers.IO) 内。
     */
    fun reschedule(itemId: UUID) {
        // Fire-and-forget. Because of the SupervisorJob, a failure in one launch does not cancel
        // the scope or its siblings.
        scope.launch { rescheduleNow(itemId) }
    }

    /**
     * 在后台重排指定宝宝所有清单项的闹钟，不阻塞调用方。
     */
    fun rescheduleBaby(babyId: UUID) {
        scope.launch { rescheduleBabyNow(babyId) }
    }

    /** 在后台重排所有宝宝全部清单项的闹钟，不阻塞调用方。 */
    fun rescheduleAll() {
        scope.launch { rescheduleAllNow() }
    }

    /** 仅测试：等待 scope 内当前所有子协程结束。 */
    internal suspend fun awaitIdleForTest() {
        // Joins only the children present when the list is taken; work launched after that is not
        // awaited.
        scope.coroutineContext[Job]?.children?.toList()?.forEach { it.join() }
    }

    suspend fun rescheduleAllNow() {
        // Babies are handled one after another, and each item runs in its own transaction rather
        // than one shared one.
        for (babyId in dao.getBabyIds()) {
            rescheduleBabyNow(babyId)
        }
    }

    suspend fun rescheduleBabyNow(babyId: UUID) {
        for (item in dao.getByBaby(babyId)) rescheduleNow(item.id)
    }

    suspend fun cancelBabyNow(babyId: UUID) {
        for (item in dao.getByBaby(babyId)) cancel(item.id)
    }

    /**
     * 在同一事务内：取该 item 现状 + 通知状态 → ChecklistNextFire.decide → 挂闹钟或取消。
     * 条目不存在、已删除或所属宝宝不属于当前本地用户时直接取消。
     */
    suspend fun rescheduleNow(itemId: UUID) {
        db.withTransaction {
            val item = dao.getById(itemId)
            val userId = currentLocalUserId(appContext)
            // return@withTransaction leaves only the lambda, so the transaction still completes
            // normally.
            if (item == null || item.deleted) {
                cancel(itemId); return@withTransaction
            }
            if (db.babyDao().getBabyByIdForUser(item.babyId, userId) == null) {
                cancel(itemId); return@withTransaction
            }
            // Called only after the existence and ownership checks, so deleted or foreign items
            // never reach it.
            ChecklistKinds.requireSchedule(item)
            val lastNotifiedAt = notified.get(userId, item.babyId, item.id)
            val now = System.currentTimeMillis()
            val zone = ZoneId.systemDefault()
            val decision = ChecklistNextFire.decide(
                item, now, zone, lastNotifiedAt, ReminderPermissions.notificationsEnabled(appContext),
            )
            // 决策期间当前本地用户可能已变化；若已变化则取消，不用旧用户的状态挂闹钟。
            if (currentLocalUserId(appContext) != userId) {
                cancel(itemId); return@withTransaction
            }
            when (decision) {
                ChecklistFireDecision.Cancel -> cancel(itemId)
                is ChecklistFireDecision.Schedule -> {
                    // Uses a fresh clock reading rather than now, so the catch-up test reflects
                    // the time after decide ran.
                    val suppressCatchUp = catchUpSuppressedBabyId == item.babyId &&
                        ChecklistNextFire.isCatchUp(decision.atMillis, System.currentTimeMillis())
                    if (suppressCatchUp) {
                        cancel(itemId)
                    } else {
                        schedule(item, decision.atMillis, userId, zone)
                    }
                }
            }
        }
    }

    private fun schedule(
        item: ChecklistItemEntity,
        atMillis: Long,
        userId: String,
        zone: ZoneId,
    ) {
        // Throws if the system service is unavailable.
        val alarmManager = appContext.getSystemService(AlarmManager::class.java)!!
        if (!ReminderScheduler.canScheduleExact(alarmManager)) {
            AppLog.w(TAG, "无精确闹钟权限，跳过挂载 item=${item.id}")
            Breadcrumbs.record("checklist_exact_alarm_denied", mapOf("item" to item.id.toString()))
            // An existing alarm is cancelled so that no stale one is left behind when a new one
            // cannot be armed.
            cancel(item.id)
            return
        }
        val cycleKey = ChecklistNextFire.cycleKey(item, atMillis, zone)
        val dueAt = ChecklistNextFire.dueAt(item, atMillis, zone)
        val pendingIntent = pendingIntent(
            item.id, item.babyId, create = true, userId = userId, cycleKey = cycleKey, dueAt = dueAt,
        ) ?: error("无法创建清单 PendingIntent")
        // RTC_WAKEUP uses wall-clock milliseconds, and this call may fire even while the device is
        // idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
    }

    fun cancel(itemId: UUID) {
        val alarmManager = appContext.getSystemService(AlarmManager::class.java)!!
        // Intent matching compares action, data and component but not extras. Passing null extras
        // therefore still finds the armed intent, while the data URI decides which of the two
        // forms matches.
        for (legacy in listOf(false, true)) {
            pendingIntent(itemId, null, create = false, userId = null, cycleKey = null, dueAt = null, legacy = legacy)
                ?.let {
                    alarmManager.cancel(it)
                    it.cancel()
                }
        }
    }

    private fun pendingIntent(
        itemId: UUID,
        babyId: UUID?,
        create: Boolean,
        userId: String?,
        cycleKey: String?,
        dueAt: Long?,
        legacy: Boolean = false,
    ): PendingIntent? {
        val intent = Intent(appContext, ChecklistAlarmReceiver::class.java).apply {
            action = "com.cyvador.bubbook.CHECKLIST_ALARM"
            // legacy 形式不带 Data URI，用于取消不带 URI 的旧 PendingIntent。
            if (!legacy) data = Uri.parse("mybabysitter://checklist/$itemId")
            putExtra(EXTRA_ITEM_ID, itemId.toString())
            if (babyId != null) putExtra(EXTRA_BABY_ID, babyId.toString())
            if (userId != null) putExtra(EXTRA_USER_ID, userId)
            if (cycleKey != null) putExtra(EXTRA_CYCLE_KEY, cycleKey)
            if (dueAt != null) putExtra(EXTRA_DUE_AT, dueAt)
        }
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing match. FLAG_NO_CREATE returns
        // null when none exists, which is what cancel relies on.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(appContext, requestCode(itemId), intent, flags)
    }

    companion object {
        const val EXTRA_ITEM_ID = "item_id"
        const val EXTRA_BABY_ID = "baby_id"
        const val EXTRA_USER_ID = "user_id"
        /** 本次挂载对应的周期 token。 */
        const val EXTRA_CYCLE_KEY = "cycle_key"
        /** 本次挂载对应的本周期到期时刻 ms。 */
        const val EXTRA_DUE_AT = "due_at"
        private const val TAG = "ChecklistScheduler"

        /** 请求码 = hash("checklist:" + itemId)。 */
        fun requestCode(itemId: UUID): Int =
            ("checklist:$itemId").hashCode()

        /**
         * 进程级单例：补报抑制状态只存在于实例内，所有调用方须经 [get] 取同一实例。
         */
        @Volatile
        private var instance: ChecklistScheduler? = null

        /**
         * Double-checked locking on the companion. Only the application context is kept, so no
         * Activity is held.
         */
        fun get(context: Context): ChecklistScheduler =
            instance ?: synchronized(this) {
                instance ?: ChecklistScheduler(context.applicationContext).also { instance = it }
            }

        /** 仅测试：清空单例。 */
        internal fun resetForTest() {
            // Drops the reference only; the old instance's scope and its alarms are left
            // untouched.
            instance = null
        }
    }
}
