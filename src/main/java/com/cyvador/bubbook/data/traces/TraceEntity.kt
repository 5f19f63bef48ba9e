package com.cyvador.bubbook.data.traces

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 宝宝轨迹的数据库实体。正文内容统一装在 recordData 这个文本字段里，
 * 存的是“正文的 JSON 文本”。
 */
@Entity(
    tableName = "traces",
    indices = [Index("babyId", "deleted", "time"), Index("babyId", "type", "deleted", "time"), Index("dirty")],
)
data class TraceEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val type: String,
    val time: Long,
    val recordData: String,
    val note: String,
    val photoPath: String,
    val deleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = false,
    /** 非 null = 在回收站 */
    val trashedAt: Long? = null,
    /** 这条记录归谁记的（可为 null） */
    val recordedByUserId: String? = null,
    /** 记录人展示名快照 */
    val recordedByLabel: String? = null,
)
