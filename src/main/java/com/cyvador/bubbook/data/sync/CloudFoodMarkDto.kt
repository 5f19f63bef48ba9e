/*
 * Defines the serializable food-mark record exchanged with the cloud, mapping snake_case JSON keys
 * to Kotlin properties.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding JSON that lacks sync_revision gives it 0, and every other field is required.
 */
@Serializable
data class CloudFoodMarkDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    val name: String,
    val level: String,
    val reactions: List<String>,
    val note: String,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
