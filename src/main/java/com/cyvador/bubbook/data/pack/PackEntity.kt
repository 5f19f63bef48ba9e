/*
 * Room row of out_packs: one pack per baby, with display order, an optional preset key and icon,
 * soft-delete and dirty flags, and millisecond-style timestamps stored as plain Long values.
 */
package com.cyvador.bubbook.data.pack

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "packs",
    indices = [Index("babyId", "updatedAt"), Index("updatedAt")],
)
data class PackEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val name: String,
    val presetKey: String?,
    val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    /** 出门包图标 key（系列或自定义线稿）；可为 null。 */
    val icon: String?
)
