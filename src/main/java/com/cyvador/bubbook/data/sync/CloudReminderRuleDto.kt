/*
 * The serializable reminder rule exchanged with the cloud reminder_rules table.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without sync_revision decodes with syncRevision 0, while every other field has no
 * default, so a JSON object missing any of those keys fails to decode.
 */
@Serializable
data class CloudReminderRuleDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val type: String,
    @SerialName("interval_hours") val intervalHours: Int,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
