/*
 * Models one user's cloud sync state for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because pendingJoinCounts has a default, JSON without pending_join_counts still decodes, giving
 * an empty map.
 */
@Serializable
data class CloudSyncSnapshot(
    @SerialName("user_id") val userId: String,
    val revision: Long,
    val members: List<CloudMemberDto>,
    @SerialName("supply_owner_ids") val supplyOwnerIds: Set<String>,
    @SerialName("pending_join_counts") val pendingJoinCounts: Map<String, Int> = emptyMap(),
)
