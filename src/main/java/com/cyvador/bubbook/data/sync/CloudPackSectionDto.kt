package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 云端同步的分组数据，序列化时使用 snake_case 字段名；缺少 sync_revision 时取 0。
 */
@Serializable
data class CloudPackSectionDto(
    val id: String,
    @SerialName("pack_id") val packId: String,
    @SerialName("baby_id") val babyId: String,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
