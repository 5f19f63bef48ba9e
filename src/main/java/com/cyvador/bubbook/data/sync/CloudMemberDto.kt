/*
 * One cloud baby_members row as sync_snapshot lists it, mapping snake_case JSON keys to Kotlin
 * properties.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudMemberDto(
    @SerialName("baby_id") val babyId: String,
    @SerialName("user_id") val userId: String,
    val role: String,
    @SerialName("created_at") val createdAt: String,
    val relation: String? = null,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
