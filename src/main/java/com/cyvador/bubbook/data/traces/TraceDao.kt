/*
 * Room data access for the traces table. Plain inserts and updates sit beside a soft delete that
 * only sets flags, and hard deletes remove rows outright. Most reads hide rows with deleted set,
 * and some also hide rows whose trashedAt is set, which is how the trash is kept apart. Methods
 * that return Flow emit again whenever the table changes, while suspend methods return one
 * snapshot. Rows flagged dirty can be fetched in bulk and written back with replace semantics.
 */
package com.cyvador.bubbook.data.traces

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface TraceDao {
    /**
     * Uses Room's default ABORT strategy, so inserting an id that already exists throws instead of
     * overwriting.
     */
    @Insert
    suspend fun insert(trace: TraceEntity)

    @Update
    suspend fun update(trace: TraceEntity)

    /**
     * The row stays in the table; reads that filter on deleted = 0 stop returning it once deleted
     * is true.
     */
    @Query("UPDATE traces SET deleted = :deleted, dirty = :dirty, updatedAt = :updatedAt WHERE id = :id")
    suspend fun softDelete(id: UUID, deleted: Boolean, dirty: Boolean, updatedAt: Long)

    @Query("DELETE FROM traces WHERE id = :id")
    suspend fun deleteById(id: UUID)

    /**
     * Applies no deleted or trash filter, so it can return soft-deleted or trashed rows; it
     * returns null when the id is absent.
     */
    @Query("SELECT * FROM traces WHERE id = :id")
    suspend fun getById(id: UUID): TraceEntity?

    @Query("SELECT * FROM traces WHERE babyId = :babyId AND deleted = 0 ORDER BY time DESC")
    fun observeByBaby(babyId: UUID): Flow<List<TraceEntity>>

    /**
     * Trashed rows still match here because only deleted is filtered, unlike
     * getLatestByBabyAndType.
     */
    @Query("SELECT * FROM traces WHERE babyId = :babyId AND type = :type AND deleted = 0 ORDER BY time DESC")
    fun observeByBabyAndType(babyId: UUID, type: String): Flow<List<TraceEntity>>

    /**
     * Emits null while the baby has no matching row.
     */
    @Query("SELECT * FROM traces WHERE babyId = :babyId AND type = :type AND deleted = 0 ORDER BY time DESC LIMIT 1")
    fun observeLatestByBabyAndType(babyId: UUID, type: String): Flow<TraceEntity?>

    /** 某宝宝某类型在 [dayStartMs, dayEndMs) 内的记录条数。 */
    @Query("SELECT COUNT(*) FROM traces WHERE babyId = :babyId AND type = :type AND deleted = 0 AND time >= :dayStartMs AND time < :dayEndMs")
    fun observeCountInRange(babyId: UUID, type: String, dayStartMs: Long, dayEndMs: Long): Flow<Int>

    /** 按类型统计 [dayStartMs, dayEndMs) 内的活跃条目数。 */
    @Query("SELECT COUNT(*) FROM traces WHERE babyId = :babyId AND type = :type AND deleted = 0 AND time >= :dayStartMs AND time < :dayEndMs")
    suspend fun countInRange(babyId: UUID, type: String, dayStartMs: Long, dayEndMs: Long): Int

    /** 某宝宝某类型当前仍激活的最新一条记录（可排除指定 id）。 */
    @Query("SELECT * FROM traces WHERE babyId = :babyId AND type = :type AND deleted = 0 AND trashedAt IS NULL AND (:excludeId IS NULL OR id != :excludeId) ORDER BY time DESC LIMIT 1")
    suspend fun getLatestByBabyAndType(babyId: UUID, type: String, excludeId: UUID? = null): TraceEntity?

    /** 自定义类别 ID 匹配的最新一条记录。 */
    @Query("SELECT * FROM traces WHERE babyId = :babyId AND type = :type AND deleted = 0 AND trashedAt IS NULL AND json_extract(recordData, '$.customTypeId') = :customTypeId ORDER BY json_extract(recordData, '$.time') DESC LIMIT 1")
    suspend fun getLatestCustom(babyId: UUID, type: String, customTypeId: String): TraceEntity?

    /** 所有激活记录，按记录时间从新到旧。 */
    @Query("SELECT * FROM traces WHERE babyId = :babyId AND deleted = 0 AND trashedAt IS NULL ORDER BY json_extract(recordData, '$.time') DESC")
    suspend fun bottleHistoryNewestFirst(babyId: UUID): List<TraceEntity>

    /**
     * Has no deleted filter, so dirty soft-deleted rows are returned too.
     */
    @Query("SELECT * FROM traces WHERE dirty = 1")
    suspend fun getDirty(): List<TraceEntity>

    @Query("SELECT * FROM traces WHERE babyId IN (:babyIds)")
    suspend fun getByBabyIds(babyIds: List<UUID>): List<TraceEntity>

    @Query("SELECT * FROM traces WHERE babyId = :babyId AND type = 'diary' AND deleted = 0 ORDER BY time DESC")
    suspend fun getDiaries(babyId: UUID): List<TraceEntity>

    /**
     * Counts across every baby and skips both deleted and trashed rows.
     */
    @Query("SELECT COUNT(*) FROM traces WHERE deleted = 0 AND trashedAt IS NULL")
    suspend fun countAllActive(): Int

    /**
     * REPLACE drops any row with the same id and writes the incoming one whole, including its
     * dirty and trashedAt values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(traces: List<TraceEntity>)

    /**
     * Trashed means deleted = 0 with trashedAt set; this covers all babies, most recently trashed
     * first.
     */
    @Query("SELECT * FROM traces WHERE deleted = 0 AND trashedAt IS NOT NULL ORDER BY trashedAt DESC")
    suspend fun getTrashed(): List<TraceEntity>

    @Query("SELECT * FROM traces WHERE babyId = :babyId AND deleted = 0 AND trashedAt IS NOT NULL ORDER BY trashedAt DESC")
    fun observeTrash(babyId: UUID): Flow<List<TraceEntity>>

    /** 把一方名下所有记录归给另一方 */
    @Query("UPDATE traces SET recordedByUserId = :to WHERE recordedByUserId = :from")
    suspend fun reassignRecorder(from: String, to: String): Int

    /**
     * Removes every row for the baby, including trashed and soft-deleted ones.
     */
    @Query("DELETE FROM traces WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
