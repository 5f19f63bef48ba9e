/*
 * Carries one soothe recording's metadata for cloud sync, mapping each property to a snake_case
 * JSON field through kotlinx.serialization.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding tolerates a missing sync_revision by defaulting it to 0, while timestamps stay raw
 * strings that this class never parses.
 */
@Serializable
data class CloudSootheRecordingDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val name: String,
    @SerialName("duration_ms") val durationMs: Long,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("object_key") val objectKey: String,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0
)
