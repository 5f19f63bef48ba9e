/*
 * Room table reminder_rule holds one reminder rule per row, keyed by UUID and indexed on baby_id
 * so one baby's rules are found without a full scan.
 */
package com.cyvador.bubbook.data.reminders

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** 一条提醒规则。id 由 [ReminderTypes.ruleId] 确定算出。 */
@Entity(
    tableName = "reminder_rules",
    indices = [Index(value = ["babyId", "type"], unique = true), Index("babyId", "updatedAt")],
)
/**
 * The entity itself does not check intervalHours against ReminderTypes' 1–24 range.
 */
data class ReminderRuleEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val type: String,
    val intervalHours: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
