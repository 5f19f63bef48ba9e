/*
 * Room row of out_pack_items: a named, checkable item tied to a pack and a baby, optionally placed
 * in a section, with order, soft-delete and dirty flags.
 */
package com.cyvador.bubbook.data.pack

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The pack_id index backs the per-pack item queries in PackDao, which filter on pack_id.
 */
@Entity(
    tableName = "out_pack_items",
    indices = [Index("pack_id")]
)
data class PackItemEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "pack_id") val packId: UUID,
    @ColumnInfo(name = "baby_id") val babyId: UUID,
    val name: String,
    val checked: Boolean,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    // 所属清单；null = 不属于任何清单。
    @ColumnInfo(name = "section_id") val sectionId: UUID? = null
)
