package com.cyvador.bubbook.data.inventory

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 一袋库存奶：总量、余量、存放位置、状态与到期时间。
 */
@Entity(
    tableName = "milk_inventory_lots",
    indices = [Index("babyId", "updatedAt"), Index("updatedAt")],
)
data class MilkInventoryLotEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val amountMl: Int,
    val remainingMl: Int,
    val location: String,
    val status: String,
    val storedAt: Long,
    val expiresAt: Long,
    val thawed: Boolean,
    val note: String,
    val deleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = false,
)
