/*
 * Room queries for three tables (packs, their sections and their items), each row keyed by UUID
 * and carrying a baby id, a deleted flag and a dirty flag. Suspend reads return once, while Flow
 * reads re-emit when the table changes. "Active" queries skip rows with deleted = 1. The deleteBy*
 * calls remove rows outright, one table at a time.
 */
package com.cyvador.bubbook.data.pack

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface PackDao {

    /**
     * Does not filter on deleted, so a flagged row is still returned; null only when no row has
     * this id.
     */
    @Query("SELECT * FROM packs WHERE id = :id")
    suspend fun getById(id: UUID): PackEntity?

    @Query("SELECT * FROM packs WHERE id = :id")
    fun observeById(id: UUID): Flow<PackEntity?>

    /**
     * Ties on sortOrder fall back to id, so two rows both at sortOrder 0 keep a stable order
     * between emissions.
     */
    @Query("SELECT * FROM packs WHERE babyId = :babyId AND deleted = 0 ORDER BY sortOrder ASC, id ASC")
    fun observeActiveByBaby(babyId: UUID): Flow<List<PackEntity>>

    /**
     * Unordered. Unlike getByBaby below, it leaves out deleted rows.
     */
    @Query("SELECT * FROM packs WHERE babyId IN (:babyIds) AND deleted = 0")
    suspend fun getActiveByBabyIds(babyIds: List<UUID>): List<PackEntity>

    @Query("SELECT * FROM packs WHERE babyId = :babyId")
    suspend fun getByBaby(babyId: UUID): List<PackEntity>

    /**
     * Returns every row with dirty = 1, soft-deleted ones included.
     */
    @Query("SELECT * FROM packs WHERE dirty = 1")
    suspend fun getDirty(): List<PackEntity>

    /**
     * REPLACE removes the row with the same id and inserts this one, so the entity must carry
     * every field, not just the changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(pack: PackEntity)

    /**
     * Ignores the deleted flag. Sections and items have their own per-baby deletes, which this
     * call does not touch.
     */
    @Query("DELETE FROM packs WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)

    @Query("SELECT * FROM pack_sections WHERE packId = :packId AND deleted = 0 ORDER BY sortOrder ASC, id ASC")
    suspend fun getActiveSectionsByPack(packId: UUID): List<PackSectionEntity>

    @Query("SELECT * FROM pack_sections WHERE packId = :packId AND deleted = 0 ORDER BY sortOrder ASC, id ASC")
    fun observeActiveSectionsByPack(packId: UUID): Flow<List<PackSectionEntity>>

    @Query("SELECT * FROM pack_sections WHERE babyId IN (:babyIds) AND deleted = 0")
    suspend fun getActiveSectionsByBabyIds(babyIds: List<UUID>): List<PackSectionEntity>

    @Query("SELECT * FROM pack_sections WHERE id = :id")
    suspend fun getSectionById(id: UUID): PackSectionEntity?

    @Query("SELECT * FROM pack_sections WHERE dirty = 1")
    suspend fun getDirtySections(): List<PackSectionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSection(section: PackSectionEntity)

    @Query("DELETE FROM pack_sections WHERE babyId = :babyId")
    suspend fun deleteSectionsByBaby(babyId: UUID)

    @Query("SELECT * FROM pack_items WHERE packId = :packId AND deleted = 0 ORDER BY sortOrder ASC, id ASC")
    suspend fun getActiveItemsByPack(packId: UUID): List<PackItemEntity>

    @Query("SELECT * FROM pack_items WHERE packId = :packId AND deleted = 0 ORDER BY sortOrder ASC, id ASC")
    fun observeActiveByPack(packId: UUID): Flow<List<PackItemEntity>>

    @Query("SELECT * FROM pack_items WHERE babyId IN (:babyIds) AND deleted = 0")
    suspend fun getActiveItemsByBabyIds(babyIds: List<UUID>): List<PackItemEntity>

    @Query("SELECT * FROM pack_items WHERE id = :id")
    suspend fun getItemById(id: UUID): PackItemEntity?

    @Query("SELECT * FROM pack_items WHERE babyId = :babyId AND deleted = 0")
    fun observeActiveItemsByBaby(babyId: UUID): Flow<List<PackItemEntity>>

    @Query("SELECT * FROM pack_items WHERE dirty = 1")
    suspend fun getDirtyItems(): List<PackItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: PackItemEntity)

    @Query("DELETE FROM pack_items WHERE babyId = :babyId")
    suspend fun deleteItemsByBaby(babyId: UUID)

    /**
     * Reads only packs, deleted packs included, so a baby with section or item rows but no
     * pack row is not listed.
     */
    @Query("SELECT DISTINCT babyId FROM packs")
    suspend fun getBabyIds(): List<UUID>
}
