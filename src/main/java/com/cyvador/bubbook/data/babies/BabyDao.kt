/*
 * Room queries for the babies table, where reads for a user match both ownerUserId and deleted =
 * 0. softDelete marks a row deleted and dirty, and getDirty returns dirty rows whether or not they
 * are deleted. getByIdRaw and deleteById skip both the owner and deleted filters. Calling
 * clearDefaultForUser and then setDefaultFlag leaves one default baby for that owner.
 */
package com.cyvador.bubbook.data.babies

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface BabyDao {
    /**
     * With REPLACE, an existing row with the same id is deleted and a new row is written, and the
     * returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(baby: BabyEntity): Long

    @Update
    suspend fun update(baby: BabyEntity)

    @Upsert
    suspend fun upsert(baby: BabyEntity)

    /**
     * Oldest first by createdAt, so the first baby the user added comes first. A baby shared with
     * the user (a member row) counts as the user's too.
     */
    @Query("SELECT * FROM babies WHERE (ownerUserId = :userId OR id IN (SELECT babyId FROM baby_members WHERE userId = :userId)) AND deleted = 0 ORDER BY createdAt ASC")
    suspend fun getBabiesForUser(userId: String): List<BabyEntity>

    @Query("SELECT * FROM babies WHERE id = :id AND (ownerUserId = :userId OR id IN (SELECT babyId FROM baby_members WHERE userId = :userId)) AND deleted = 0")
    suspend fun getBabyByIdForUser(id: UUID, userId: String): BabyEntity?

    @Query("SELECT * FROM babies WHERE id = :id AND (ownerUserId = :userId OR id IN (SELECT babyId FROM baby_members WHERE userId = :userId)) AND deleted = 0")
    fun observeBabyForUser(id: UUID, userId: String): Flow<BabyEntity?>

    /**
     * Matches on id only, with no owner or deleted filter, and writes the flags and timestamp
     * exactly as the caller passes them.
     */
    @Query("UPDATE babies SET deleted = :deleted, dirty = :dirty, updatedAt = :updatedAt WHERE id = :id")
    suspend fun softDelete(id: UUID, deleted: Boolean, dirty: Boolean, updatedAt: Long)

    @Query("UPDATE babies SET deleted = 1, dirty = 1, updatedAt = :updatedAt WHERE id = :id AND ownerUserId = :userId")
    suspend fun softDelete(id: UUID, userId: String, updatedAt: Long)

    @Query("UPDATE babies SET shareCode = :code, dirty = 1, updatedAt = :updatedAt WHERE id = :id AND ownerUserId = :userId AND deleted = 0")
    suspend fun updateShareCode(id: UUID, userId: String, code: String, updatedAt: Long)

    @Query("SELECT * FROM babies WHERE id = :id")
    suspend fun getByIdRaw(id: UUID): BabyEntity?

    @Query("DELETE FROM babies WHERE id = :id")
    suspend fun deleteById(id: UUID)

    @Query("UPDATE babies SET isDefault = :isDefault WHERE id = :id")
    suspend fun setDefaultFlag(id: UUID, isDefault: Boolean)

    @Query("UPDATE babies SET isDefault = 0 WHERE ownerUserId = :userId")
    suspend fun clearDefaultForUser(userId: String)

    @Query("UPDATE babies SET isDefault = 0 WHERE ownerUserId = :userId AND id != :keepId")
    suspend fun clearDefaultExcept(userId: String, keepId: UUID)

    @Query("UPDATE babies SET isDefault = :isDefault WHERE id = :id AND ownerUserId = :userId")
    suspend fun setDefaultForOwner(id: UUID, userId: String, isDefault: Boolean)

    // Emits the share code of a baby owned by the user, so it can be observed as it changes.
    @Query("SELECT shareCode FROM babies WHERE id = :id AND ownerUserId = :userId AND deleted = 0")
    fun observeShareCodeForUser(id: UUID, userId: String): Flow<String?>

    /**
     * Deleted rows are included, so soft deletes are returned here too.
     */
    @Query("SELECT * FROM babies WHERE dirty = 1")
    suspend fun getDirty(): List<BabyEntity>

    // Moves the rows owned by `from` to `to`. UPDATE OR IGNORE skips rows
    // that would violate a constraint under `to`.
    @Query("UPDATE OR IGNORE babies SET ownerUserId = :to WHERE ownerUserId = :from")
    suspend fun reassignOwner(from: String, to: String): Int
}
