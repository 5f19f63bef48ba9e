/*
 * Gives Room access to food_marks. Writes go through insert. The per-baby Flow shows only
 * rows that are not deleted. getDirty and deleteByBaby work on all rows regardless of the deleted
 * flag.
 */
package com.cyvador.bubbook.data.food

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface FoodMarkDao {
    /**
     * REPLACE overwrites the whole row when the id already exists, so inserting with the same id
     * also acts as an update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: FoodMarkEntity)

    /**
     * 按 id 取单条，不过滤 deleted。
     */
    @Query("SELECT * FROM food_marks WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): FoodMarkEntity?

    /**
     * 按宝宝取未删除的记录，createdAt 降序（最新在前）。
     */
    @Query("SELECT * FROM food_marks WHERE babyId = :babyId AND deleted = 0 ORDER BY createdAt DESC")
    fun observeActiveByBaby(babyId: UUID): Flow<List<FoodMarkEntity>>

    @Query("SELECT * FROM food_marks WHERE dirty = 1")
    suspend fun getDirty(): List<FoodMarkEntity>

    /**
     * This is a physical delete, which also removes rows that are only soft-deleted or still
     * dirty.
     */
    @Query("DELETE FROM food_marks WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
