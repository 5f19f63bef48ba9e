/*
 * Room access to custom record types stored per baby. Rows are soft-deleted through the deleted
 * flag, so the active queries filter on deleted = 0 while lookups by id or by baby return every
 * row. The dirty flag marks rows that getDirty gathers across all babies.
 */
package com.cyvador.bubbook.data.custom

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomRecordTypeDao {

    /**
     * REPLACE means inserting a row with an existing id overwrites it, so this also serves as an
     * update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: CustomRecordTypeEntity)

    @Query(
        "SELECT * FROM custom_record_types WHERE babyId = :babyId AND deleted = 0 " +
            "ORDER BY sortOrder, createdAt",
    )
    /**
     * The Flow re-emits whenever the table changes. Results are ordered by sortOrder, with
     * createdAt breaking ties.
     */
    fun observeActiveByBaby(babyId: UUID): Flow<List<CustomRecordTypeEntity>>

    /**
     * Soft-deleted rows are returned too.
     */
    @Query("SELECT * FROM custom_record_types WHERE id = :id")
    suspend fun getById(id: UUID): CustomRecordTypeEntity?

    @Query("SELECT * FROM custom_record_types WHERE babyId = :babyId")
    suspend fun getByBaby(babyId: UUID): List<CustomRecordTypeEntity>

    @Query("SELECT * FROM custom_record_types WHERE babyId IN (:babyIds) AND deleted = 0")
    suspend fun getActiveByBabyIds(babyIds: List<UUID>): List<CustomRecordTypeEntity>

    /**
     * Soft-deleted rows are included whenever they are still flagged dirty.
     */
    @Query("SELECT * FROM custom_record_types WHERE dirty = 1")
    suspend fun getDirty(): List<CustomRecordTypeEntity>

    /**
     * This is a hard delete that also removes soft-deleted rows.
     */
    @Query("DELETE FROM custom_record_types WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
