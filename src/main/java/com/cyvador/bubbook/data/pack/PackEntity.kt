/*
 * Room row of out_packs: one pack per baby, with display order, an optional preset key and icon,
 * soft-delete and dirty flags, and millisecond-style timestamps stored as plain Long values.
 */
package com.cyvador.bubbook.data.pack

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "out_packs")
data class PackEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "baby_id") val babyId: UUID,
    val name: String,
    @ColumnInfo(name = "preset_key") val presetKey: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    /** 出门包图标 key（系列或自定义线稿）；可为 null。 */
    val icon: String?
)
