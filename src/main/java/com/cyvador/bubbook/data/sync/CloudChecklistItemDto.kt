/*
 * Holds one checklist item as a serializable cloud-sync record, mapping each property to a
 * snake_case JSON key; timestamps travel as plain strings.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only scheduleDay, startDate and syncRevision have defaults, so they may be absent when decoding;
 * under default Json settings every other key, even nullable ones, must be present.
 */
@Serializable
data class CloudChecklistItemDto(
    @SerialName("id") val id: String,
    @SerialName("baby_id") val babyId: String,
    @SerialName("title") val title: String,
    @SerialName("note") val note: String,
    @SerialName("schedule_kind") val scheduleKind: String,
    @SerialName("daily_minutes") val dailyMinutes: Int?,
    @SerialName("interval_hours") val intervalHours: Int?,
    @SerialName("schedule_day") val scheduleDay: Int? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("last_completed_at") val lastCompletedAt: String?,
    @SerialName("deleted") val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
