/*
 * Manages a baby's custom record types in the Room database and asks for a sync after each local
 * write. Each write method first checks ownership through BabyRepository, then runs its reads,
 * checks and single write inside one withTransaction block, so the cap and name checks see the
 * same rows the write changes. Written rows are marked dirty, and SyncEngine.requestSync runs only
 * after the transaction block returns. A failed check throws IllegalStateException, which skips
 * the sync request. Deletion is soft: it sets the deleted flag instead of removing the row.
 */
package com.cyvador.bubbook.data.custom

import android.content.Context

import androidx.room.withTransaction

import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.SyncEngine

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class CustomRecordRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.customRecordTypeDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    /**
     * A null baby gives a flow that emits one empty list, and the DAO is not queried.
     */
    fun observeActiveByBaby(babyId: UUID?): Flow<List<CustomRecordTypeEntity>> =
        if (babyId == null) flowOf(emptyList()) else dao.observeActiveByBaby(babyId)

    suspend fun getById(id: UUID) = dao.getById(id)

    suspend fun add(babyId: UUID, draft: CustomTypeDraft): UUID {
        val result = db.withTransaction {
            val owned = babyRepo.getBabyById(babyId)
            check(owned != null) { "宝宝不存在或不属于当前用户" }
            val checked = requireCustomTypeShape(draft)
            val all = dao.getByBaby(babyId)
            val active = all.filter { !it.deleted }
            // Only non-deleted types count toward the cap and the name check, so the name of a
            // deleted type can be used again.
            requireCustomTypeCap(active.size, true)
            requireUniqueCustomName(active.map { it.id.toString() to it.name }, checked.name, null)
            val now = System.currentTimeMillis()
            val id = UUID.randomUUID()
            // 新类型排在已有（含已删除）类型之后
            val sortOrder = (all.maxOfOrNull { it.sortOrder } ?: -1) + 1
            val entity = checked.toEntity(
                id = id,
                babyId = babyId,
                sortOrder = sortOrder,
                createdAt = now,
                updatedAt = now,
                dirty = true
            )
            dao.insert(entity)
            id
        }
        syncEngine.requestSync()
        return result
    }

    suspend fun update(itemId: UUID, draft: CustomTypeDraft) {
        db.withTransaction {
            val current = dao.getById(itemId)
            check(current != null) { "自定义类型不存在" }
            check(babyRepo.getBabyById(current.babyId) != null) { "宝宝不存在或不属于当前用户" }
            check(!current.deleted) { "已删除的类型不能编辑" }
            val checked = requireCustomTypeShape(draft)
            val all = dao.getByBaby(current.babyId)
            val active = all.filter { !it.deleted }
            // 传入自身 id：否则自身会被算作重名冲突
            requireUniqueCustomName(
                active.map { it.id.toString() to it.name },
                checked.name,
                current.id.toString()
            )
            // Writes the whole row again through insert with the same id. The draft fields are
            // rebuilt, while id, babyId, sortOrder and createdAt are kept.
            dao.insert(
                checked.toEntity(
                    id = current.id,
                    babyId = current.babyId,
                    sortOrder = current.sortOrder,
                    createdAt = current.createdAt,
                    updatedAt = nextLocalChangeTime(current.updatedAt),
                    dirty = true
                )
            )
        }
        syncEngine.requestSync()
    }

    suspend fun softDelete(itemId: UUID) {
        db.withTransaction {
            val current = dao.getById(itemId)
            check(current != null) { "自定义类型不存在" }
            check(babyRepo.getBabyById(current.babyId) != null) { "宝宝不存在或不属于当前用户" }
            // Deleting a type that is already deleted writes nothing, but the sync request below
            // still runs.
            if (current.deleted) return@withTransaction
            dao.insert(
                current.copy(
                    deleted = true,
                    dirty = true,
                    updatedAt = nextLocalChangeTime(current.updatedAt)
                )
            )
        }
        syncEngine.requestSync()
    }
}
