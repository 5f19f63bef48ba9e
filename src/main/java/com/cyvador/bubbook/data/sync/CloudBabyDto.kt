/*
 * Describes one baby profile record as exchanged with the cloud, with each property mapped to its
 * snake_case JSON key. Dates and timestamps stay plain strings.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding, so a payload without sync_revision yields
 * 0 and one without fridge_ttl_days yields 4. Properties without defaults, such as share_code and
 * updated_at, must be present or decoding fails.
 */
@Serializable
data class CloudBabyDto(
    val id: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("nick_name") val nickName: String,
    val birthday: String,
    val gender: Int,
    @SerialName("avatar_path") val avatarPath: String = "",
    @SerialName("theme_color") val themeColor: String,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("premature_correction") val prematureCorrection: Boolean = false,
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("share_code") val shareCode: String,
    val deleted: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0L,
    @SerialName("fridge_ttl_days") val fridgeTtlDays: Int = 4,
    @SerialName("vaccine_plan") val vaccinePlan: String = "cn",
    val title: String = "",
)
