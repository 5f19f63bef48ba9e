/*
 * The rules every local trace write follows inside the caller's db.withTransaction: an edit must
 * target the row exactly as the caller saw it (requireFreshLocalTrace), every write is stamped past
 * the stored updatedAt and marked dirty for sync, and deleting, trashing and restoring roll the
 * record's stock back or apply it again through TraceInventory.
 */
package com.cyvador.bubbook.data.traces

import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.TracePurge
import java.util.UUID

internal object TraceRules {
    /**
     * A new row is inserted with the updatedAt it carries; an edit replaces the fresh stored row
     * with a stamp past the stored one. Returns the row as written.
     */
    suspend fun writeByState(db: BabyDatabase, trace: TraceEntity, isNew: Boolean, baseUpdatedAt: Long): TraceEntity {
        val dao = db.traceDao()
        val old = if (isNew) null else requireFreshLocalTrace(dao.getById(trace.id), baseUpdatedAt)
        TracePurge.requireCanSave(isNew, trace.trashedAt, old?.trashedAt)
        if (old == null) {
            val row = trace.copy(dirty = true)
            dao.insert(row)
            return row
        }
        val row = trace.copy(updatedAt = nextLocalChangeTime(old.updatedAt), dirty = true)
        dao.update(row)
        return row
    }

    /** Tombstones a live record; its stock is given back first. */
    suspend fun deleteTrace(db: BabyDatabase, id: UUID, baseUpdatedAt: Long) {
        inventory(db).tombstone(id, baseUpdatedAt, ownerOf(db, id), System.currentTimeMillis())
    }

    /** Moves a live record to the trash; its stock is given back first. */
    suspend fun trashTrace(db: BabyDatabase, id: UUID, baseUpdatedAt: Long) {
        inventory(db).trash(id, baseUpdatedAt, ownerOf(db, id), System.currentTimeMillis())
    }

    /** Brings a record back from the trash and takes its stock again; one diary per day. */
    suspend fun restoreTrace(db: BabyDatabase, id: UUID, baseUpdatedAt: Long) {
        val existing = db.traceDao().getById(id) ?: error("记录不存在或已被删除")
        if (existing.type == "diary") {
            val restoredDay = (RecordDataCodec.decode(existing.type, existing.recordData) as DiaryRecordData).day
            check(DiaryRules.byDay(existing.babyId, db.traceDao().getDiaries(existing.babyId))[restoredDay] == null) { "这一天已有日记" }
        }
        inventory(db).restore(id, baseUpdatedAt, ownerOf(db, id), System.currentTimeMillis())
    }

    // Supplies belong to the household of the baby's owner.
    private suspend fun ownerOf(db: BabyDatabase, id: UUID): String {
        val trace = db.traceDao().getById(id) ?: error("记录不存在或已被删除")
        return (db.babyDao().getByIdRaw(trace.babyId) ?: error("记录所属宝宝不存在或不属于当前用户")).ownerUserId
    }

    private fun inventory(db: BabyDatabase) =
        TraceInventory(db.traceDao(), db.milkInventoryDao(), db.householdSupplyDao(), db.babyDao()) { "这袋母乳已过期，不能再用" }
}
