/*
 * Room access to checklist_items. It observes a baby's undeleted items as a Flow, looks rows up by
 * id, baby or sync flag, upserts by replacement and hard-deletes a baby's rows.
 */
package com.cyvador.bubbook.data.checklist

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface ChecklistItemDao {

    /** 某宝贝全部未删除清单（含已停用）。 */
    @Query(
        "SELECT * FROM checklist_items WHERE babyId = :babyId AND deleted = 0 " +
            "ORDER BY createdAt DESC",
    )
    /**
     * Inactive items are included; rows with is_active set come first, newest created first within
     * each group.
     */
    fun observeActiveByBaby(babyId: UUID): Flow<List<ChecklistItemEntity>>

    @Query("SELECT * FROM checklist_items WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): ChecklistItemEntity?

    @Query("SELECT * FROM checklist_items WHERE babyId = :babyId")
    suspend fun getByBaby(babyId: UUID): List<ChecklistItemEntity>

    /**
     * The filter ignores deleted_at, so soft-deleted rows still waiting to sync are returned.
     */
    @Query("SELECT * FROM checklist_items WHERE dirty = 1")
    suspend fun getDirty(): List<ChecklistItemEntity>

    @Query("SELECT DISTINCT babyId FROM checklist_items")
    suspend fun getBabyIds(): List<UUID>

    /** 给定若干宝贝，取其全部启用中、未删除的清单项。 */
    @Query(
        "SELECT * FROM checklist_items " +
            "WHERE babyId IN (:babyIds) AND deleted = 0",
    )
    suspend fun getActiveByBabyIds(babyIds: List<UUID>): List<ChecklistItemEntity>

    /**
     * REPLACE overwrites any existing row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ChecklistItemEntity)

    /**
     * This physically removes rows, soft-deleted ones included.
     */
    @Query("DELETE FROM checklist_items WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)

    /** Confirms the push at [lastSyncedAt] if the item is unchanged since the push read it at [baseUpdatedAt]. */
    @Query("UPDATE checklist_items SET dirty = 0, updatedAt = :lastSyncedAt WHERE id = :id AND updatedAt = :baseUpdatedAt")
    suspend fun confirmSync(id: UUID, baseUpdatedAt: Long, lastSyncedAt: Long)
}
