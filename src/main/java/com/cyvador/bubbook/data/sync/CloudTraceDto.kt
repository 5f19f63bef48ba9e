/*
 * Describes one cloud-synced trace record for kotlinx.serialization, mapping properties to
 * snake_case JSON keys and keeping the type-specific payload as a raw JSON element.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The opt-in covers EncodeDefault, which makes note, photo path and deleted always appear in
 * encoded JSON even at their defaults; other defaulted fields follow the Json instance's settings.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CloudTraceDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val type: String,
    val time: Long,
    @SerialName("record_data") val recordData: JsonElement,
    @EncodeDefault val note: String = "",
    @EncodeDefault @SerialName("photo_path") val photoPath: String = "",
    @EncodeDefault val deleted: Boolean = false,
    @SerialName("trashed_at") val trashedAt: String?,
    @SerialName("recorded_by_user_id") val recordedByUserId: String? = null,
    @SerialName("recorded_by_label") val recordedByLabel: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
