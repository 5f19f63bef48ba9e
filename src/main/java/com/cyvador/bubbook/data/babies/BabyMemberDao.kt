/*
 * Room queries for baby_members, keyed by the (babyId, userId) pair. Upserts replace an existing
 * membership for the same pair, and the observe methods emit again when the table changes. Rows
 * with relationDirty set are returned by getRelationDirty for a later sync.
 */
package com.cyvador.bubbook.data.babies

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface BabyMemberDao {
    /**
     * The primary key is (babyId, userId), so a second upsert for the same pair overwrites role,
     * relation and the dirty flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(member: BabyMemberEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(members: List<BabyMemberEntity>)

    @Query("SELECT * FROM baby_members WHERE babyId = :babyId")
    suspend fun getByBaby(babyId: UUID): List<BabyMemberEntity>

    /**
     * Emits 0 when the baby has no members.
     */
    @Query("SELECT COUNT(*) FROM baby_members WHERE babyId = :babyId")
    fun observeCountByBaby(babyId: UUID): Flow<Int>

    @Query("SELECT * FROM baby_members WHERE userId = :userId")
    suspend fun getByUser(userId: String): List<BabyMemberEntity>

    /**
     * Removes one membership; when the pair has no row, nothing changes.
     */
    @Query("DELETE FROM baby_members WHERE babyId = :babyId AND userId = :userId")
    suspend fun delete(babyId: UUID, userId: String)

    @Query("DELETE FROM baby_members WHERE babyId = :babyId")
    suspend fun deleteAllForBaby(babyId: UUID)

    @Query("SELECT * FROM baby_members WHERE babyId = :babyId AND userId = :userId LIMIT 1")
    suspend fun getMembership(babyId: UUID, userId: String): BabyMemberEntity?

    @Query("SELECT * FROM baby_members WHERE babyId = :babyId AND userId = :userId LIMIT 1")
    fun observeMembership(babyId: UUID, userId: String): Flow<BabyMemberEntity?>

    /**
     * Every user and baby with a pending relation edit, across the whole table.
     */
    @Query("SELECT * FROM baby_members WHERE relationDirty = 1")
    suspend fun getRelationDirty(): List<BabyMemberEntity>

    // Moves the memberships of `from` to `to`. UPDATE OR IGNORE skips rows
    // whose (babyId, userId) already exists under `to`.
    @Query("UPDATE OR IGNORE baby_members SET userId = :to WHERE userId = :from")
    suspend fun reassignUser(from: String, to: String): Int
}
