/*
 * Holds one household supply row for a user: stock left, optional per-scoop ratios, and open and
 * expiry details, plus soft-delete and dirty flags.
 */
package com.cyvador.bubbook.data.inventory

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Both timestamps default to the clock at construction; copy() keeps them unless they are passed
 * in.
 */
@Entity(
    tableName = "household_supply_items",
    indices = [Index("ownerUserId", "updatedAt"), Index("updatedAt")],
)
data class HouseholdSupplyItemEntity(
    @PrimaryKey val id: UUID,
    val ownerUserId: String,
    val name: String,
    val usedIn: String,
    val unit: String,
    val remainingQty: Double,
    val gramsPerScoop: Double?,
    val mlPerScoop: Double?,
    val note: String,
    val deleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = false,
    // 纸尿裤规格、未拆封过期日与拆封日期；未填为 null。
    val size: String? = null,
    val unopenedExpiry: String? = null,
    val openedOn: String? = null,
    // 拆封后可用天数；未填为 null。
    val openShelfDays: Int? = null
)
