package com.cyvador.bubbook.data.checklist

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** 清单事项。 */
@Entity(
    tableName = "checklist_items",
    indices = [Index("babyId", "updatedAt"), Index("updatedAt")],
)
data class ChecklistItemEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val title: String,
    val scheduleKind: String,
    val dailyMinutes: Int?,
    val intervalHours: Int?,
    val lastCompletedAt: Long?,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val note: String,
    /** 每周：周几 1…7；每月：日子 1…31；按天间隔：间隔天数 2…30；与 dailyMinutes 同在，其余调度为 null */
    val scheduleDay: Int?,
    /** 按天间隔事项的开始日期（YYYY-MM-DD）；其余调度为 null */
    val startDate: String? = null,
)
