/*
 * Room data access for stored milk lots, scoped by baby id. It offers one-shot suspend reads, Flow
 * queries that re-emit when the table changes, and writes. Dirty rows are read separately for
 * syncing.
 */
package com.cyvador.bubbook.data.inventory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.UUID

import kotlinx.coroutines.flow.Flow

@Dao
interface MilkInventoryDao {
    /**
     * REPLACE means inserting a lot whose primary key already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(lot: MilkInventoryLotEntity)

    /**
     * Update matches the row by primary key and changes nothing if no row matches.
     */
    @Update
    suspend fun update(lot: MilkInventoryLotEntity)

    /**
     * Newest storedAt comes first.
     */
    @Query("SELECT * FROM milk_inventory_lots WHERE babyId = :babyId ORDER BY storedAt DESC")
    suspend fun getByBaby(babyId: UUID): List<MilkInventoryLotEntity>

    /**
     * This query has no ORDER BY, so the row order is not defined.
     */
    @Query("SELECT * FROM milk_inventory_lots WHERE babyId IN (:babyIds)")
    suspend fun getByBabyIds(babyIds: List<UUID>): List<MilkInventoryLotEntity>

    @Query("SELECT * FROM milk_inventory_lots WHERE babyId = :babyId ORDER BY storedAt DESC")
    fun observeByBaby(babyId: UUID): Flow<List<MilkInventoryLotEntity>>

    @Query(
        "SELECT * FROM milk_inventory_lots WHERE babyId = :babyId AND status='available' ORDER BY storedAt DESC",
    )
    /**
     * Only lots with status available are emitted, so lots marked expired by sweepExpired drop out
     * once they are written.
     */
    fun observeAvailableByBaby(babyId: UUID): Flow<List<MilkInventoryLotEntity>>

    /**
     * Returns null when no lot has this id.
     */
    @Query("SELECT * FROM milk_inventory_lots WHERE id = :id")
    suspend fun getById(id: UUID): MilkInventoryLotEntity?

    @Query("SELECT * FROM milk_inventory_lots WHERE dirty = 1")
    suspend fun getDirty(): List<MilkInventoryLotEntity>

    /**
     * Removes every lot of the baby regardless of status or dirty flag.
     */
    @Query("DELETE FROM milk_inventory_lots WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
