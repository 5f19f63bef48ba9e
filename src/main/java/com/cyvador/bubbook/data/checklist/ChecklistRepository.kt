/*
 * Validates checklist items against their baby and schedule rules, then writes them to the local
 * database for add, edit, complete and delete. Each operation runs its reads, checks and writes
 * inside one Room transaction. Any error() thrown there aborts the whole change. Only after the
 * transaction returns does it ask ChecklistScheduler to reschedule the affected ids and ask
 * SyncEngine to sync. So both see the committed rows, and a failed write triggers neither.
 */
package com.cyvador.bubbook.data.checklist

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.sync.SyncEngine
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 清单事项的本地写入入口（新增 / 编辑 / 完成 / 删除）：
 * 单事务内维护 dirty=true、提升 updatedAt，并经 [SyncEngine] 请求同步；提醒随写入重排。
 */
class ChecklistRepository(context: Context) {

    /**
     * The application context is kept rather than the caller's context, so this long-lived
     * repository does not hold an Activity.
     */
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.checklistItemDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    /**
     * With no selected baby the caller gets a single empty list instead of a query, so UI code
     * never needs a null branch.
     */
    fun observeActiveByBaby(babyId: UUID?): Flow<List<ChecklistItemEntity>> =
        if (babyId == null) flowOf(emptyList()) else dao.observeActiveByBaby(babyId)

    suspend fun getById(id: UUID): ChecklistItemEntity? = dao.getById(id)

    /** 新增一条事项（完成态为空白待办）。返回新事项 id。 */
    suspend fun add(
        babyId: UUID,
        title: String,
        scheduleKind: String,
        dailyMinutes: Int?,
        intervalHours: Int?,
        scheduleDay: Int?,
        note: String,
        startDate: String? = null
    ): UUID {
        // The transaction returns the new id, so the scheduling and sync calls below run only when
        // the insert committed.
        val id = db.withTransaction {
            // Throwing here rolls back the transaction, so no item is ever written for a baby the
            // repository cannot load.
            if (babyRepo.getBabyById(babyId) == null) {
                error("宝宝不存在或不属于当前用户")
            }
            val cleanTitle = ChecklistKinds.requireTitle(title)
            ChecklistKinds.requireSchedule(scheduleKind, dailyMinutes, intervalHours, scheduleDay, startDate)
            val now = System.currentTimeMillis()
            val newId = UUID.randomUUID()
            dao.insert(
                ChecklistItemEntity(
                    id = newId,
                    babyId = babyId,
                    title = cleanTitle,
                    scheduleKind = scheduleKind,
                    dailyMinutes = dailyMinutes,
                    intervalHours = intervalHours,
                    lastCompletedAt = null,
                    dirty = true,
                    deleted = false,
                    createdAt = now,
                    updatedAt = now,
                    note = note.trim(),
                    scheduleDay = scheduleDay,
                    startDate = startDate
                )
            )
            newId
        }
        // Rescheduling happens outside the transaction, after the row exists, so the scheduler
        // works from the stored item.
        val scheduler = ChecklistScheduler.get(appContext)
        scheduler.reschedule(id)
        syncEngine.requestSync()
        return id
    }

    /**
     * 编辑事项字段。interval_days 额外支持「从新日期重新计周期」：
     * [rescheduleStartDate] 未显式给出时自动判定 —— 新起始日≠旧周期日 ⇒ 重新计，否则保留旧值。
     */
    suspend fun update(
        itemId: UUID,
        title: String,
        scheduleKind: String,
        dailyMinutes: Int?,
        intervalHours: Int?,
        scheduleDay: Int?,
        note: String,
        startDate: String? = null,
        rescheduleStartDate: Boolean? = null
    ): UUID {
        val resultId = db.withTransaction {
            val entity = dao.getById(itemId) ?: error("清单事项不存在")
            if (babyRepo.getBabyById(entity.babyId) == null) {
                error("宝宝不存在或不属于当前用户")
            }
            if (entity.deleted) error("已删除的事项不能编辑")
            val cleanTitle = ChecklistKinds.requireTitle(title)
            ChecklistKinds.requireSchedule(scheduleKind, dailyMinutes, intervalHours, scheduleDay, startDate)
            // 跨越同步层级时：软删旧事项并新建一条；否则原地更新。
            if (!ChecklistKinds.crossesSyncLevel(entity.scheduleKind, scheduleKind)) {
                // An explicit rescheduleStartDate wins. Otherwise the submitted startDate string
                // is compared with the ISO text of the current due date. If the user left the date
                // at the due day that intervalDaysDueDate reports, the strings match and the old
                // cycle is kept. Any other day restarts the cycle.
                val reschedule = if (scheduleKind == "interval_days") {
                    rescheduleStartDate
                        ?: (startDate != ChecklistNextFire.intervalDaysDueDate(
                            entity, java.time.ZoneId.systemDefault()
                        ).toString())
                } else {
                    false
                }
                dao.insert(
                    entity.copy(
                        title = cleanTitle,
                        scheduleKind = scheduleKind,
                        dailyMinutes = dailyMinutes,
                        intervalHours = intervalHours,
                        lastCompletedAt = if (reschedule) null else entity.lastCompletedAt,
                        dirty = true,
                        updatedAt = nextLocalChangeTime(entity.updatedAt),
                        note = note.trim(),
                        scheduleDay = scheduleDay,
                        startDate = if (reschedule) startDate else entity.startDate
                    )
                )
                itemId
            } else {
                // The old row is kept as a dirty tombstone so the deletion reaches sync, while its
                // replacement gets a fresh id and empty completion.
                dao.insert(
                    entity.copy(
                        deleted = true,
                        dirty = true,
                        updatedAt = nextLocalChangeTime(entity.updatedAt)
                    )
                )
                val now = System.currentTimeMillis()
                val newId = UUID.randomUUID()
                dao.insert(
                    ChecklistItemEntity(
                        id = newId,
                        babyId = entity.babyId,
                        title = cleanTitle,
                        scheduleKind = scheduleKind,
                        dailyMinutes = dailyMinutes,
                        intervalHours = intervalHours,
                        lastCompletedAt = null,
                        dirty = true,
                        deleted = false,
                        createdAt = now,
                        updatedAt = now,
                        note = note.trim(),
                        scheduleDay = scheduleDay,
                        startDate = startDate
                    )
                )
                newId
            }
        }
        val scheduler = ChecklistScheduler.get(appContext)
        // When a replacement row was created, the old id is also passed to the scheduler so its
        // reminders are reconsidered after its soft delete.
        if (resultId != itemId) scheduler.reschedule(itemId)
        scheduler.reschedule(resultId)
        syncEngine.requestSync()
        return resultId
    }

    /** 切换完成状态：true=打勾，false=取消；完成状态记录在 lastCompletedAt。 */
    suspend fun setCompleted(itemId: UUID, completed: Boolean) {
        db.withTransaction {
            val entity = dao.getById(itemId) ?: error("清单事项不存在")
            if (babyRepo.getBabyById(entity.babyId) == null) {
                error("宝宝不存在或不属于当前用户")
            }
            if (entity.deleted) error("已删除的事项不能勾选")
            // The stored schedule is validated before toggling, so an item saved with an invalid
            // schedule cannot be checked off.
            ChecklistKinds.requireSchedule(entity)
            val now = System.currentTimeMillis()
            val zone = java.time.ZoneId.systemDefault()
            // interval_days 打勾时新起始日取今天；撤销时仅当本周期已完成才同样重置起始日。
            val restartInterval = entity.scheduleKind == "interval_days" &&
                (completed || ChecklistNextFire.isCompletedThisCycle(entity, now, zone))
            dao.insert(
                entity.copy(
                    lastCompletedAt = if (completed) now else null,
                    dirty = true,
                    updatedAt = nextLocalChangeTime(entity.updatedAt, now),
                    startDate = if (restartInterval) {
                        // The date is rendered with LocalDate.toString in the system zone, the
                        // same text form that update compares against.
                        ChecklistNextFire.localDate(now, zone).toString()
                    } else {
                        entity.startDate
                    }
                )
            )
        }
        ChecklistScheduler.get(appContext).reschedule(itemId)
        syncEngine.requestSync()
    }

    /** 软删除：已删除的事项不再写入；有变化时重排提醒并请求同步。 */
    suspend fun softDelete(itemId: UUID) {
        val changed = db.withTransaction {
            val entity = dao.getById(itemId) ?: error("清单事项不存在")
            if (babyRepo.getBabyById(entity.babyId) == null) {
                error("宝宝不存在或不属于当前用户")
            }
            // Returning false from the lambda skips the write, so deleting an already deleted item
            // is a no-op with no reschedule and no sync request.
            if (entity.deleted) return@withTransaction false
            dao.insert(
                entity.copy(
                    deleted = true,
                    dirty = true,
                    updatedAt = nextLocalChangeTime(entity.updatedAt)
                )
            )
            true
        }
        // A missing item still throws above; only the already-deleted case reaches this early
        // return.
        if (!changed) return
        ChecklistScheduler.get(appContext).reschedule(itemId)
        syncEngine.requestSync()
    }
}
