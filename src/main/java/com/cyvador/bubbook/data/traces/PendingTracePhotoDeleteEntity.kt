package com.cyvador.bubbook.data.traces

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 待删除的宝迹照片。
 */
@Entity(
    tableName = "pending_trace_photo_deletes",
    indices = [Index(value = ["traceId", "objectKey"], unique = true)],
)
data class PendingTracePhotoDeleteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val traceId: UUID,
    val objectKey: String,
    val localPath: String,
)
