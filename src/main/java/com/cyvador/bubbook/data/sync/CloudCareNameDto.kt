/*
 * Serializable cloud record of a named care item for one baby, mapping camelCase properties to
 * snake_case JSON keys.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only syncRevision has a default, so JSON without sync_revision decodes with 0, while every other
 * field must be present.
 */
@Serializable
data class CloudCareNameDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val kind: String,
    val name: String,
    val unit: String,
    @SerialName("sort_order") val sortOrder: Int,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
