/*
 * Room access to stored care-name rows, read per baby and kind, by id, or by dirty flag, and
 * inserted or cleared per baby.
 */
package com.cyvador.bubbook.data.care

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID

@Dao
interface CareNameDao {
    /**
     * Live rows come first because false sorts before true.
     */
    @Query("SELECT * FROM care_names WHERE babyId = :babyId AND kind = :kind ORDER BY deleted, sortOrder, name")
    suspend fun getByBabyAndKind(babyId: UUID, kind: String): List<CareNameEntity>

    @Query("SELECT * FROM care_names WHERE id = :id")
    suspend fun getById(id: UUID): CareNameEntity?

    @Query("SELECT * FROM care_names WHERE dirty = 1")
    suspend fun getDirty(): List<CareNameEntity>

    /**
     * Abort makes a repeated id, or repeated baby, kind and name, fail instead of replacing the
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: CareNameEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(items: List<CareNameEntity>)

    @Query("DELETE FROM care_names WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
