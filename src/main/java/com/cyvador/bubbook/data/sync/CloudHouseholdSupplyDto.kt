/*
 * Describes one household supply record as a kotlinx.serialization JSON object with snake_case
 * keys, where dates and times travel as plain strings.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields marked EncodeDefault are always written, even when null, empty or false, so a cleared
 * value still appears in the JSON; syncRevision lacks the mark, so with encodeDefaults off a
 * revision of 0 is omitted. Keys missing on decode take these defaults.
 */
@Serializable
data class CloudHouseholdSupplyDto(
    val id: String,
    @SerialName("owner_user_id") val ownerUserId: String,
    val name: String,
    @SerialName("used_in") val usedIn: String,
    val unit: String,
    @SerialName("remaining_qty") val remainingQty: Double,
    @EncodeDefault @SerialName("grams_per_scoop") val gramsPerScoop: Double? = null,
    @EncodeDefault @SerialName("ml_per_scoop") val mlPerScoop: Double? = null,
    @EncodeDefault val note: String = "",
    @EncodeDefault val deleted: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0L,
    @EncodeDefault val size: String? = null,
    @EncodeDefault @SerialName("unopened_expiry") val unopenedExpiry: String? = null,
    @EncodeDefault @SerialName("opened_on") val openedOn: String? = null,
    @EncodeDefault @SerialName("open_shelf_days") val openShelfDays: Int? = null,
)
