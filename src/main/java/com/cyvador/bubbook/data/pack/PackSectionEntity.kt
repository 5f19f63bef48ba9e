/*
 * Holds one named section of a pack, with its sort position, soft-delete flag and timestamps.
 */
package com.cyvador.bubbook.data.pack

import java.util.UUID

data class PackSectionEntity(
    val id: UUID,
    val packId: UUID,
    val babyId: UUID,
    val name: String,
    val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
