/*
 * Holds one pack record for JSON serialization, mapping snake_case keys to Kotlin properties.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps stay raw strings, syncRevision decodes as 0 when its key is absent, and presetKey and
 * icon accept JSON null.
 */
@Serializable
data class CloudPackDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val name: String,
    @SerialName("preset_key") val presetKey: String?,
    val icon: String?,
    @SerialName("sort_order") val sortOrder: Int,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0L,
)
