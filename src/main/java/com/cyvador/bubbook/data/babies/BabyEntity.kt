/*
 * Room entity for one baby row, keyed by a UUID and owned by a user id. Soft delete and sync state
 * live in the deleted and dirty flags, and created_at and updated_at hold epoch milliseconds.
 */
package com.cyvador.bubbook.data.babies

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A composite index on owner and default flag serves the owner-scoped lookups and the default-flag
 * updates.
 */
@Entity(
    tableName = "babies",
    indices = [Index("owner_user_id", "is_default")],
)
/**
 * Kotlin defaults apply only when the object is built in code; createdAt and updatedAt take the
 * time of construction, and defaultValue sets the SQL column default.
 */
data class BabyEntity(
    @PrimaryKey
    val id: UUID,
    @ColumnInfo(name = "owner_user_id") val ownerUserId: String,
    val nickName: String,
    val birthday: String,
    val gender: Int,
    val avatarPath: String,
    val themeColor: String,
    val dueDate: String?,
    val prematureCorrection: Boolean,
    @ColumnInfo(name = "is_default") val isDefault: Boolean,
    @ColumnInfo(name = "share_code", defaultValue = "") val shareCode: String = "",
    @ColumnInfo(name = "deleted", defaultValue = "0") val deleted: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "dirty") val dirty: Boolean = false,
    @ColumnInfo(name = "fridge_ttl_days") val fridgeTtlDays: Int = 4,
    // Per-baby vaccine plan, defaults to "cn".
    @ColumnInfo(name = "vaccine_plan") val vaccinePlan: String = "cn",
    // Per-baby display title, kept separate from nickName (see normalizeBabyTitle).
    @ColumnInfo(name = "title", defaultValue = "") val title: String = "",
)
