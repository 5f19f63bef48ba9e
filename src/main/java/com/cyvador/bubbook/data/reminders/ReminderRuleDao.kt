/*
 * Room queries for the reminder_rules table. The observe and "active" queries skip soft-deleted
 * rows for display and scheduling, while getByBabyAndType and getById also return deleted rows so
 * the repository can revive them.
 */
package com.cyvador.bubbook.data.reminders

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import java.util.UUID

import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderRuleDao {
    /**
     * The Flow emits again whenever reminder_rules changes.
     */
    @Query("SELECT * FROM reminder_rules WHERE babyId = :babyId AND deleted = 0")
    fun observeActiveByBaby(babyId: UUID): Flow<List<ReminderRuleEntity>>

    /**
     * This has no deleted filter, so upsert can find and revive a soft-deleted row.
     */
    @Query("SELECT * FROM reminder_rules WHERE babyId = :babyId AND type = :type")
    suspend fun getByBabyAndType(babyId: UUID, type: String): ReminderRuleEntity?

    @Query("SELECT * FROM reminder_rules WHERE id = :id")
    suspend fun getById(id: UUID): ReminderRuleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: ReminderRuleEntity)

    /** 只取给定宝宝中未软删除的提醒 */
    @Query("SELECT * FROM reminder_rules WHERE babyId IN (:babyIds) AND deleted = 0")
    suspend fun getActiveByBabyIds(babyIds: List<UUID>): List<ReminderRuleEntity>

    /**
     * Returns one entry per row, so a baby with several rules appears several times.
     */
    @Query("SELECT babyId FROM reminder_rules")
    suspend fun getBabyIds(): List<UUID>

    /**
     * A hard delete that also removes soft-deleted rows.
     */
    @Query("DELETE FROM reminder_rules WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)

    /**
     * Returns rows oldest change first.
     */
    @Query("SELECT * FROM reminder_rules WHERE dirty = 1 ORDER BY updatedAt ASC")
    suspend fun getDirty(): List<ReminderRuleEntity>

    /** Marks the rule synced at [updatedAt] if it is unchanged since the push read it at [baseUpdatedAt]. */
    @Query("UPDATE reminder_rules SET dirty = 0, updatedAt = :updatedAt WHERE id = :id AND updatedAt = :baseUpdatedAt")
    suspend fun markSynced(id: UUID, baseUpdatedAt: Long, updatedAt: Long)
}
