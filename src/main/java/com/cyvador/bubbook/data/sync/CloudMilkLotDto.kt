/*
 * Serializable cloud-sync record for a milk lot, mapping properties to snake_case JSON keys, with
 * timestamps and status kept as plain strings.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault always writes thawed, note and deleted, even at their defaults; syncRevision lacks
 * it, so a zero revision is omitted unless the Json instance encodes defaults, and decoding fills
 * it with 0 when absent.
 */
@Serializable
data class CloudMilkLotDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    @SerialName("amount_ml") val amountMl: Int,
    @SerialName("remaining_ml") val remainingMl: Int,
    val location: String,
    val status: String,
    @SerialName("stored_at") val storedAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @EncodeDefault val thawed: Boolean = false,
    @EncodeDefault val note: String = "",
    @EncodeDefault val deleted: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
