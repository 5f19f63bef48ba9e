/*
 * Holds one named section of a pack, with its sort position, soft-delete flag and timestamps.
 */
package com.cyvador.bubbook.data.pack

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "pack_sections",
    indices = [Index("packId", "updatedAt"), Index("updatedAt")],
)
data class PackSectionEntity(
    @PrimaryKey val id: UUID,
    val packId: UUID,
    val babyId: UUID,
    val name: String,
    val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
