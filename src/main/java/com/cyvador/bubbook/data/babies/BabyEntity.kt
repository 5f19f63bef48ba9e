/*
 * Room entity for one baby row, keyed by a UUID and owned by a user id. Soft delete and sync state
 * live in the deleted and dirty flags, and created_at and updated_at hold epoch milliseconds.
 */
package com.cyvador.bubbook.data.babies

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A composite index on owner and default flag serves the owner-scoped lookups and the default-flag
 * updates.
 */
@Entity(
    tableName = "babies",
    )
/**
 * Kotlin defaults apply only when the object is built in code; createdAt and updatedAt take the
 * time of construction, and defaultValue sets the SQL column default.
 */
data class BabyEntity(
    @PrimaryKey
    val id: UUID,
    val ownerUserId: String,
    val nickName: String,
    val birthday: String,
    val gender: Int,
    val avatarPath: String,
    val themeColor: String,
    val dueDate: String?,
    val prematureCorrection: Boolean,
    val isDefault: Boolean,
    val shareCode: String = "",
    val deleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = false,
    val fridgeTtlDays: Int = 4,
    // Per-baby vaccine plan, defaults to "cn".
    @ColumnInfo(defaultValue = "cn") val vaccinePlan: String = "cn",
    // Per-baby display title, kept separate from nickName (see normalizeBabyTitle).
    @ColumnInfo(defaultValue = "") val title: String = "",
)
