/*
 * Keeps at most one exact AlarmManager alarm per (baby, reminder type) pair and brings it in line
 * with the rules and records stored in Room. The public entry points launch reschedule on an IO
 * scope. reschedule reads ownership, the rule, the latest record and the notified key in one
 * transaction and passes them to NextFireCalculator.decide. The decision then ends in schedule or
 * cancel. Both build PendingIntents through pendingIntent with the same requestCode and data URI,
 * so scheduling again overwrites the slot's earlier alarm. suppressBabyId is state shared with the
 * callers, and the process uses one instance obtained from get.
 */
package com.cyvador.bubbook.data.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.room.withTransaction
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.traces.TraceTypes
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 提醒调度器：基于 Room 中的规则/记录，为每个 (baby, type) 维护 AlarmManager 上至多一个精确闹钟槽
 * （requestCode = (baby,type).hashCode()）。
 *
 * scope = SupervisorJob + Dispatchers.IO。
 */
class ReminderScheduler private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val ruleDao = db.reminderRuleDao()
    private val traceDao = db.traceDao()
    /**
     * Keyed by userId, babyId and type; the value is handed to decide as notifiedKey and is read
     * only when the rule is active.
     */
    private val notified = ReminderNotifiedStore(appContext)

    /**
     * With SupervisorJob, one failed reschedule does not cancel the other coroutines launched
     * here; resetForTest waits on this job's children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 标记某 babyId 是否抑制「已错过待补」提醒；取消时仅当是同一 babyId 才解除。 */
    fun setSuppressCatchUpAlarms(babyId: UUID, suppress: Boolean) {
        // Only one baby can be suppressed at a time, so a new suppress replaces the earlier one.
        // For example, suppressing A and then unsuppressing B leaves A suppressed.
        if (suppress) {
            suppressBabyId = babyId
        } else if (suppressBabyId == babyId) {
            suppressBabyId = null
        }
    }

    /**
     * Marked volatile because reschedule reads it on Dispatchers.IO threads.
     */
    @Volatile
    private var suppressBabyId: UUID? = null

    /**
     * 记录写入后调用：未登记的类型抛 IllegalStateException；
     * 仅 ReminderTypes.ALL 中的类型会异步 reschedule(babyId, type)。
     */
    fun onTraceChanged(babyId: UUID, type: String) {
        // The check runs on the caller's thread before anything is launched, so an unknown type
        // throws to the caller. Declared types that are not in ReminderTypes.ALL return quietly.
        check(type in TraceTypes.declared) { "未知记录类型: $type" }
        if (type !in ReminderTypes.ALL) return
        scope.launch { reschedule(babyId, type) }
    }

    /** 异步对该 baby 下全部可提醒类型 reschedule。 */
    fun rescheduleBaby(babyId: UUID) {
        // Types are handled one after another in a single coroutine, and each one gets its own
        // transaction.
        scope.launch { ReminderTypes.ALL.forEach { reschedule(babyId, it) } }
    }

    /** 异步全量收敛挂载。 */
    fun rescheduleAll() {
        scope.launch { rescheduleAllNow() }
    }

    /** 全量收敛（suspend）：枚举规则覆盖的全部 baby 与 type 逐一 reschedule。 */
    suspend fun rescheduleAllNow() {
        // Only babies returned by getBabyIds are visited; slots of other babies are not touched
        // here.
        ruleDao.getBabyIds().forEach { babyId ->
            ReminderTypes.ALL.forEach { type ->
                reschedule(babyId, type)
            }
        }
    }

    /** 释放该 baby 全部 type 的闹钟槽。 */
    fun cancelBaby(babyId: UUID) {
        // Runs synchronously and touches only AlarmManager, not the database or the notified
        // store.
        ReminderTypes.ALL.forEach { cancel(babyId, it) }
    }

    /**
     * 按 type 求下一次触发并收敛单槽：在同一 Room 事务内取规则/最新记录/已通知状态，
     * 经 NextFireCalculator.decide 决策，Schedule→覆写单槽 / Cancel→释放。
     *
     * 入口读取当前 userId，挂载前再读一次；若期间账号已变则清槽不挂。
     */
    suspend fun reschedule(babyId: UUID, type: String) {
        ReminderTypes.requireCovered(type)
        db.withTransaction {
            // The same userId scopes both the ownership query and the notified lookup.
            val userId = currentLocalUserId(appContext)
            // 仅当 baby 属于当前 userId 时才排程，否则清槽。
            val baby = db.babyDao().getBabyByIdForUser(babyId, userId)
            if (baby == null) {
                cancel(babyId, type)
                return@withTransaction
            }
            val rule = ruleDao.getByBabyAndType(babyId, type)
            // A soft-deleted rule counts as inactive, so latest and notifiedKey stay null and
            // decide sees no data.
            val active = rule != null && !rule.deleted
            val latest = if (active) traceDao.getLatestByBabyAndType(babyId, type) else null
            val notifiedKey = if (active) notified.get(userId, babyId, type) else null

            // The default of 3 hours applies only when no rule exists, and in that case
            // hasActiveRule is already false.
            val decision = NextFireCalculator.decide(
                hasActiveRule = active,
                lastTraceId = latest?.id,
                lastTimeMillis = latest?.time,
                intervalHours = rule?.intervalHours ?: 3,
                nowMillis = System.currentTimeMillis(),
                notifiedKey = notifiedKey,
                notificationsEnabled = ReminderPermissions.notificationsEnabled(appContext),
            )
            // 决策后、挂载前再校一次当前 userId；不一致则清槽不挂。
            val currentUserId = currentLocalUserId(appContext)
            // Catches an account switch that happens during decide; the slot is cleared so that an
            // alarm is never set for the previous user.
            if (currentUserId != userId) {
                cancel(babyId, type)
                return@withTransaction
            }

            when (decision) {
                NextFireDecision.Cancel -> cancel(babyId, type)
                is NextFireDecision.Schedule -> {
                    // 被抑制的 baby 不挂「已错过待补」提醒。
                    if (suppressBabyId == babyId && NextFireCalculator.isCatchUp(decision.atMillis, System.currentTimeMillis())) {
                        cancel(babyId, type)
                        return@withTransaction
                    }
                    // A Schedule decision implies an active rule and a latest record. Otherwise
                    // the IllegalStateException aborts the transaction.
                    val lastId = checkNotNull(latest) { "有调度点但无上次记录" }
                    val r = checkNotNull(rule) { "有调度点但无规则" }
                    schedule(
                        babyId, type, decision.atMillis, userId,
                        NextFireCalculator.notifiedKey(lastId.id, r.intervalHours, lastId.time),
                    )
                }
            }
        }
    }

    /**
     * 单槽覆写：以 requestCode 覆盖同槽挂精确闹钟。
     * 无精确闹钟权限时不挂载，记录日志与面包屑并清槽。
     */
    private fun schedule(babyId: UUID, type: String, atMillis: Long, userId: String, cycleKey: String) {
        val am = appContext.getSystemService(AlarmManager::class.java)
        if (!canScheduleExact(am!!)) {
            AppLog.w(TAG, "无精确闹钟权限，跳过挂载 type=$type")
            Breadcrumbs.record("exact_alarm_denied", mapOf("type" to type))
            // Clearing here makes sure a previously set time for this slot cannot still fire.
            cancel(babyId, type)
            return
        }
        // FLAG_UPDATE_CURRENT swaps in the new userId and cycleKey extras on a matching
        // PendingIntent. Setting the alarm with that same PendingIntent replaces the earlier
        // alarm.
        val pi = pendingIntent(babyId, type, userId, cycleKey, create = true)
            ?: error("无法创建提醒 PendingIntent")
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
    }

    /** 卸槽：对已存在的 PendingIntent 执行 alarm.cancel + pi.cancel。 */
    fun cancel(babyId: UUID, type: String) {
        val am = appContext.getSystemService(AlarmManager::class.java)!!
        // 同时查找不带 data 的旧槽与带 data 的当前槽，两者都取消。
        listOf(false, true).forEach { legacy ->
            pendingIntent(babyId, type, userId = null, cycleKey = null, create = false, legacy = legacy)?.let { pi ->
                am.cancel(pi)
                pi.cancel()
            }
        }
    }

    /**
     * 构造/查找 requestCode=(baby,type).hashCode() 的 PendingIntent。
     *
     * 非 legacy 时 Intent 带 data URI（mybabysitter://reminder/{babyId}/{type}），用于区分不同槽；
     * userId/cycleKey 仅作为 extras。
     * @param create true 用 FLAG_UPDATE_CURRENT 创建；false 用 FLAG_NO_CREATE 仅查找已有的。
     * @param legacy true=不带 data；false=带本槽 data。
     */
    private fun pendingIntent(
        babyId: UUID,
        type: String,
        userId: String?,
        cycleKey: String?,
        create: Boolean,
        legacy: Boolean = false,
    ): PendingIntent? {
        val intent = Intent(appContext, ReminderAlarmReceiver::class.java).apply {
            action = ACTION
            // PendingIntent matching compares action, data and component but ignores extras. The
            // data URI therefore keeps two slots apart even when their requestCodes collide.
            if (!legacy) data = Uri.parse("mybabysitter://reminder/$babyId/$type")
            putExtra(EXTRA_BABY_ID, babyId.toString())
            putExtra(EXTRA_TYPE, type)
            if (userId != null) putExtra(EXTRA_USER_ID, userId)
            if (cycleKey != null) putExtra(EXTRA_CYCLE_KEY, cycleKey)
        }
        // With FLAG_NO_CREATE, getBroadcast returns null when no match exists, which is the case
        // cancel skips.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(appContext, requestCode(babyId, type), intent, flags)
    }

    companion object {
        private const val ACTION = "com.cyvador.bubbook.REMINDER_ALARM"
        private const val TAG = "ReminderScheduler"

        /** requestCode = (baby,type).hashCode()。 */
        fun requestCode(babyId: UUID, type: String): Int = "$babyId:$type".hashCode()

        const val EXTRA_BABY_ID = "baby_id"
        const val EXTRA_TYPE = "type"
        /** 挂载时的 userId（仅 extras）。 */
        const val EXTRA_USER_ID = "user_id"
        /** 本次提醒周期的 key（仅 extras）。 */
        const val EXTRA_CYCLE_KEY = "cycle_key"

        /** API ≥ 31 时查询 canScheduleExactAlarms()，更低版本恒为 true。 */
        fun canScheduleExact(am: AlarmManager): Boolean =
            if (Build.VERSION.SDK_INT >= 31) am.canScheduleExactAlarms() else true

        /** 进程内单例，双重检查锁。 */
        @Volatile
        private var instance: ReminderScheduler? = null
        /**
         * The applicationContext of the first caller builds the instance, and later contexts are
         * ignored.
         */
        fun get(context: Context): ReminderScheduler = instance ?: synchronized(this) {
            instance ?: ReminderScheduler(context.applicationContext).also { instance = it }
        }

        /** 测试专用：清除缓存单例，并等待其 scope 内在飞的子协程完成。 */
        internal fun resetForTest() {
            // The instance is cleared before joining so that the next get builds a fresh
            // scheduler. The old scope is joined but not cancelled.
            val old = instance
            instance = null
            old ?: return
            val job = old.scope.coroutineContext[Job] ?: return
            // join 是 suspend 函数，借 runBlocking 阻塞等待。
            runBlocking {
                // Only the children present at this moment are awaited; coroutines launched during
                // the join are not.
                job.children.forEach { it.join() }
            }
        }
    }
}
