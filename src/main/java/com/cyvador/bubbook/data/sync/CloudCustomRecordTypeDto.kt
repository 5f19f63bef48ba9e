/*
 * Serializable cloud-sync representation of a baby's custom record type, mapping Kotlin properties
 * to snake_case JSON keys through @SerialName.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only syncRevision has a default, so input without sync_revision decodes with 0; under default
 * Json settings, any other missing key fails decoding, including nullable ones.
 */
@Serializable
data class CloudCustomRecordTypeDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val name: String,
    val icon: String,
    val color: String,
    val measure: String,
    @SerialName("number_title") val numberTitle: String?,
    @SerialName("number_unit") val numberUnit: String?,
    @SerialName("tag_title") val tagTitle: String?,
    @SerialName("tag_options") val tagOptions: List<String>,
    @SerialName("has_note") val hasNote: Boolean,
    @SerialName("sort_order") val sortOrder: Int,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0L,
)
