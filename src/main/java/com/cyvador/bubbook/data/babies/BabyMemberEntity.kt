/*
 * Room entity linking a user to a baby with a role. The composite primary key allows at most one
 * row for each baby and user pair.
 */
package com.cyvador.bubbook.data.babies

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.util.UUID

@Entity(
    tableName = "baby_members",
    primaryKeys = ["babyId", "userId"],
)
data class BabyMemberEntity(
    val babyId: UUID,
    val userId: String,
    val role: String,
    val createdAt: Long = System.currentTimeMillis(),
    // Optional relation label; relationDirty flags a local edit still to sync.
    val relation: String? = null,
    @ColumnInfo(defaultValue = "0") val relationDirty: Boolean = false,
)
