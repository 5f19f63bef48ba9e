/*
 * Changes reminder rules for a baby: turning a reminder type on or off and changing its interval.
 * Each write checks the type, and the interval where one is given, then checks that the baby
 * exists inside a Room transaction and writes through upsert or softDelete. After the commit it
 * re-plans that baby's alarms with ReminderScheduler and asks SyncEngine to sync. Rows are never
 * physically removed here. A switched-off rule is flagged deleted and revived later under the same
 * id.
 */
package com.cyvador.bubbook.data.reminders

import android.content.Context

import androidx.room.withTransaction

import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.SyncEngine

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// 提醒规则仓库：设置提醒/改间隔/停用提醒，改动后重排调度并请求同步
class ReminderRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.reminderRuleDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    /**
     * A null baby yields a constant empty list without touching the database.
     */
    fun observeActiveByBaby(babyId: UUID?): Flow<List<ReminderRuleEntity>> =
        if (babyId == null) flowOf(emptyList()) else dao.observeActiveByBaby(babyId)

    /** 勾选/取消某类提醒：开 → 启用（沿用上次间隔）；关 → 软删除 */
    suspend fun setEnabled(babyId: UUID, type: String, enabled: Boolean) {
        ReminderTypes.requireCovered(type)
        // The ownership check and the write run in one transaction, so the exception for an
        // unknown baby rolls back and nothing is written.
        db.withTransaction {
            babyRepo.getBabyById(babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            if (enabled) {
                val existing = dao.getByBabyAndType(babyId, type)
                // The previous interval is passed on when a row exists, even a soft-deleted one;
                // with no row, null is passed.
                upsert(babyId, type, ReminderTypes.hoursWhenEnabling(existing?.intervalHours))
            } else {
                softDelete(babyId, type)
            }
        }
        // Runs only after the transaction commits, so the scheduler reads the new rules. If the
        // transaction throws, neither rescheduling nor sync happens.
        ReminderScheduler.get(appContext).rescheduleBaby(babyId)
        syncEngine.requestSync()
    }

    /** 改提醒间隔；未设或已软删除的提醒不能改 */
    suspend fun setHours(babyId: UUID, type: String, hours: Int) {
        ReminderTypes.requireCovered(type)
        ReminderTypes.requireHours(hours)
        db.withTransaction {
            babyRepo.getBabyById(babyId)
                ?: throw IllegalStateException("宝宝不存在或不属于当前用户")
            val existing = dao.getByBabyAndType(babyId, type)
            // A soft-deleted row counts as unset, so setEnabled(babyId, type, true) must come
            // before any interval change.
            if (existing == null || existing.deleted) {
                throw IllegalStateException("未设提醒，不能改间隔")
            }
            upsert(babyId, type, hours)
        }
        ReminderScheduler.get(appContext).rescheduleBaby(babyId)
        syncEngine.requestSync()
    }

    /** 稳定 id：同(宝宝,类型)重复设提醒覆盖同一行，软删除复活用原行 */
    private suspend fun upsert(babyId: UUID, type: String, hours: Int) {
        ReminderTypes.requireHours(hours)
        val now = System.currentTimeMillis()
        val existing = dao.getByBabyAndType(babyId, type)
        // Copying the existing row keeps its id and createdAt. Only a brand-new row gets an id
        // from ReminderTypes.ruleId, so the same (baby, type) always maps to one row.
        val entity = if (existing != null) {
            existing.copy(
                intervalHours = hours,
                dirty = true,
                deleted = false,
                updatedAt = nextLocalChangeTime(existing.updatedAt, now),
            )
        } else {
            ReminderRuleEntity(
                id = ReminderTypes.ruleId(babyId, type),
                babyId = babyId,
                type = type,
                intervalHours = hours,
                dirty = true,
                deleted = false,
                updatedAt = now,
                createdAt = now,
            )
        }
        // insert uses REPLACE, so writing a row whose id already exists overwrites it and acts as
        // an update.
        dao.insert(entity)
    }

    private suspend fun softDelete(babyId: UUID, type: String) {
        // No row, or a row already deleted, means no write, so updatedAt is not bumped again.
        val existing = dao.getByBabyAndType(babyId, type) ?: return
        if (existing.deleted) return
        // The row stays in the table with deleted set, so active queries hide it while getDirty
        // and the sync path can still see it.
        dao.insert(existing.copy(
            dirty = true,
            deleted = true,
            updatedAt = nextLocalChangeTime(existing.updatedAt),
        ))
    }
}
