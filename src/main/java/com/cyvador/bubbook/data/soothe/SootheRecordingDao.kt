/*
 * Room access for soothe recordings. Inserts replace any row with the same id. One query streams a
 * baby's non-deleted rows, oldest first, as a Flow. The others read all of a baby's rows, the
 * dirty rows or one row by id, and one removes all of a baby's rows outright.
 */
package com.cyvador.bubbook.data.soothe

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface SootheRecordingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SootheRecordingEntity)

    @Query("SELECT * FROM soothe_recordings WHERE babyId = :babyId AND deleted = 0 ORDER BY createdAt ASC")
    fun observeActiveByBaby(babyId: UUID): Flow<List<SootheRecordingEntity>>

    /**
     * Unlike observeActiveByBaby, this also returns rows marked deleted.
     */
    @Query("SELECT * FROM soothe_recordings WHERE babyId = :babyId")
    suspend fun getByBaby(babyId: UUID): List<SootheRecordingEntity>

    @Query("SELECT * FROM soothe_recordings WHERE id = :id")
    suspend fun getById(id: UUID): SootheRecordingEntity?

    @Query("SELECT * FROM soothe_recordings WHERE dirty = 1")
    suspend fun getDirty(): List<SootheRecordingEntity>

    @Query("DELETE FROM soothe_recordings WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)

    /** Marks the recording synced with its cloud key if it is unchanged since the push read it at [baseUpdatedAt]. */
    @Query("UPDATE soothe_recordings SET dirty = 0, objectKey = :objectKey, updatedAt = :updatedAt WHERE id = :id AND updatedAt = :baseUpdatedAt")
    suspend fun markSynced(id: UUID, baseUpdatedAt: Long, objectKey: String, updatedAt: Long)
}
