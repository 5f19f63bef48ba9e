/*
 * Holds one packing-list item as exchanged with the cloud sync service, serialized with
 * kotlinx.serialization under snake_case JSON keys; a missing sync_revision or section_id decodes
 * to 0 or null.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CloudPackItemDto(
    val id: String,
    @SerialName("pack_id") val packId: String,
    @SerialName("baby_id") val babyId: String,
    val name: String,
    val checked: Boolean,
    @SerialName("sort_order") val sortOrder: Int,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
    // Always written, even when null, so the server sees an explicit section_id.
    @EncodeDefault @SerialName("section_id") val sectionId: String? = null
)
