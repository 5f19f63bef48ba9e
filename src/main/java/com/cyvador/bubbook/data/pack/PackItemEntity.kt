/*
 * Room row of out_pack_items: a named, checkable item tied to a pack and a baby, optionally placed
 * in a section, with order, soft-delete and dirty flags.
 */
package com.cyvador.bubbook.data.pack

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The pack_id index backs the per-pack item queries in PackDao, which filter on pack_id.
 */
@Entity(
    tableName = "pack_items",
    indices = [Index("packId", "updatedAt"), Index("updatedAt")]
)
data class PackItemEntity(
    @PrimaryKey val id: UUID,
    val packId: UUID,
    val babyId: UUID,
    val name: String,
    val checked: Boolean,
    val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    // 所属清单；null = 不属于任何清单。
    val sectionId: UUID? = null
)
