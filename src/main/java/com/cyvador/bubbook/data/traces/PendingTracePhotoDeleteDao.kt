/*
 * Room access to queued trace photo deletions: rows are listed per trace or in full, and cleared
 * per trace or per baby.
 */
package com.cyvador.bubbook.data.traces

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.UUID

/** 待删除宝迹照片的存取 */
@Dao
interface PendingTracePhotoDeleteDao {
    @Query("SELECT * FROM pending_trace_photo_deletes WHERE traceID = :traceId")
    suspend fun getByTrace(traceId: UUID): List<PendingTracePhotoDeleteEntity>

    @Query("SELECT * FROM pending_trace_photo_deletes")
    suspend fun getAll(): List<PendingTracePhotoDeleteEntity>

    /**
     * REPLACE overwrites a row sharing the primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: PendingTracePhotoDeleteEntity)

    @Update
    suspend fun update(row: PendingTracePhotoDeleteEntity)

    @Query("DELETE FROM pending_trace_photo_deletes WHERE traceID = :traceId")
    suspend fun deleteByTrace(traceId: UUID)

    /**
     * Matches through the traces table, so it must run before that baby's traces are deleted, or
     * their rows stay.
     */
    @Query("DELETE FROM pending_trace_photo_deletes WHERE traceID IN (SELECT id FROM traces WHERE babyID = :babyId)")
    suspend fun deleteByBaby(babyId: UUID)
}
