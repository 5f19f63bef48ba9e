package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 远端授权快照：
 * - `is_member`: 会员状态
 * - `frozen_baby_ids` / `frozen_owner_ids`: 被冻结的宝宝 / 所有者 ID
 * - `writable_*`: 可写的宝宝 / 所有者 ID，可缺省
 */
@Serializable
data class CloudSyncAccess(
    @SerialName("is_member") val isMember: Boolean,
    @SerialName("frozen_baby_ids") val frozenBabyIds: Set<String>,
    @SerialName("frozen_owner_ids") val frozenOwnerIds: Set<String>,
    @SerialName("writable_baby_ids") val writableBabyIds: Set<String>? = null,
    @SerialName("writable_owner_ids") val writableOwnerIds: Set<String>? = null,
)
