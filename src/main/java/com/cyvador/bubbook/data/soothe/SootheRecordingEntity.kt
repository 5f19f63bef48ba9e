/*
 * A Room row ties one self-recorded soothe clip to a baby, recording its name, length, size and
 * file locations, with deleted and dirty flags kept on the row.
 */
package com.cyvador.bubbook.data.soothe

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 安抚页的自录音条目。本地文件在 [localPath]，[objectKey] 为存储对象键。
 */
@Entity(
    tableName = "soothe_recordings",
    indices = [Index("babyId", "updatedAt"), Index("updatedAt")],
)
/**
 * Most columns keep their camelCase names, which the DAO's ORDER BY createdAt relies on; only
 * baby_id is snake_case.
 */
data class SootheRecordingEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val name: String,
    @ColumnInfo(name = "durationMs") val durationMs: Long,
    @ColumnInfo(name = "sizeBytes") val sizeBytes: Long,
    @ColumnInfo(name = "localPath") val localPath: String,
    @ColumnInfo(name = "objectKey") val objectKey: String,
    val deleted: Boolean,
    val dirty: Boolean,
    @ColumnInfo(name = "createdAt") val createdAt: Long,
    @ColumnInfo(name = "updatedAt") val updatedAt: Long,
)
