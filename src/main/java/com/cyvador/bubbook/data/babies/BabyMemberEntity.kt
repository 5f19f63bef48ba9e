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
    primaryKeys = ["baby_id", "user_id"],
)
data class BabyMemberEntity(
    @ColumnInfo(name = "baby_id") val babyId: UUID,
    @ColumnInfo(name = "user_id") val userId: String,
    val role: String,
    @ColumnInfo(name = "created_at", defaultValue = "0") val createdAt: Long = System.currentTimeMillis(),
    // Optional relation label; relationDirty flags a local edit still to sync.
    val relation: String? = null,
    @ColumnInfo(name = "relation_dirty") val relationDirty: Boolean = false,
)
