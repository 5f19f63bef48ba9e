/*
 * Room access to household_supply_items: upserts, per-owner reads and a live Flow, the active
 * formula query the expiry scheduler reads, soft deletion with a dirty flag, listing dirty rows,
 * moving rows between owners and hard deletes.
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
interface HouseholdSupplyDao {

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so insert also serves as a full
     * update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: HouseholdSupplyItemEntity)

    /** All non-deleted stock of the given owner, newest first. */
    @Query("SELECT * FROM household_supply_items WHERE ownerUserId = :ownerUserId AND deleted = 0 ORDER BY createdAt DESC")
    fun observeByOwner(ownerUserId: String): Flow<List<HouseholdSupplyItemEntity>>

    /**
     * Returns null for an unknown id and, unlike observeByOwner, also returns soft-deleted rows.
     */
    @Query("SELECT * FROM household_supply_items WHERE id = :id")
    suspend fun getById(id: UUID): HouseholdSupplyItemEntity?

    @Query("SELECT * FROM household_supply_items WHERE ownerUserId = :ownerUserId")
    suspend fun getByOwner(ownerUserId: String): List<HouseholdSupplyItemEntity>

    /**
     * Room expands the list into one bind parameter per element; an empty list matches no rows.
     */
    @Query("SELECT * FROM household_supply_items WHERE ownerUserId IN (:ownerUserIds)")
    suspend fun getByOwnerIds(ownerUserIds: List<String>): List<HouseholdSupplyItemEntity>

    /** All non-deleted formula rows with a parseable unopened expiry and remaining stock. */
    @Query(
        "SELECT * FROM household_supply_items " +
            "WHERE usedIn = 'bottle_formula' " +
            "AND datetime(unopenedExpiry) IS NOT NULL " +
            "AND deleted = 0 " +
            "AND remainingQty > 0"
    )
    /**
     * datetime(unopenedExpiry) is NULL for text SQLite can't read as a date, so such rows are
     * dropped in SQL; remainingQty > 0 drops used-up cans.
     */
    suspend fun getActiveFormula(): List<HouseholdSupplyItemEntity>

    /**
     * Sets the flags and timestamp in place without removing the row; the caller chooses the dirty
     * value.
     */
    @Query("UPDATE household_supply_items SET deleted = :deleted, dirty = :dirty, updatedAt = :updatedAt WHERE id = :id")
    suspend fun softDelete(id: UUID, deleted: Boolean, dirty: Boolean, updatedAt: Long)

    @Query("SELECT * FROM household_supply_items WHERE dirty = 1")
    suspend fun getDirty(): List<HouseholdSupplyItemEntity>

    /**
     * Returns the number of rows moved to the new owner.
     */
    @Query("UPDATE household_supply_items SET ownerUserId = :to WHERE ownerUserId = :from")
    suspend fun reassignOwner(from: String, to: String): Int

    // Deletes every non-dirty row of the given owner.
    @Query("DELETE FROM household_supply_items WHERE ownerUserId = :ownerUserId AND dirty = 0")
    suspend fun deleteByOwner(ownerUserId: String)

    /**
     * Removes the row outright whatever its dirty flag.
     */
    @Query("DELETE FROM household_supply_items WHERE id = :id")
    suspend fun deleteById(id: UUID)

    @Update
    suspend fun update(item: HouseholdSupplyItemEntity)
}
