/*
 * Room access to the vaccine_plan_entries table. List reads skip soft-deleted rows and return them in
 * schedule order: recommended age, then dose number, then name. observeByBaby emits again whenever
 * the table changes. The id, trace id and dirty lookups also return deleted rows.
 */
package com.cyvador.bubbook.data.vaccine

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import java.util.UUID

import kotlinx.coroutines.flow.Flow

@Dao
interface VaccinePlanDao {
    @Query("SELECT * FROM vaccine_plan_entries WHERE babyId = :babyId AND deleted = 0 ORDER BY recommendedAgeMonths, doseNumber, vaccineName")
    fun observeByBaby(babyId: UUID): Flow<List<VaccinePlanEntity>>

    @Query("SELECT * FROM vaccine_plan_entries WHERE babyId = :babyId AND deleted = 0 ORDER BY recommendedAgeMonths, doseNumber, vaccineName")
    suspend fun getByBaby(babyId: UUID): List<VaccinePlanEntity>

    @Query("SELECT * FROM vaccine_plan_entries WHERE babyId IN (:babyIds) AND deleted = 0 ORDER BY babyId, recommendedAgeMonths, doseNumber, vaccineName")
    suspend fun getByBabyIds(babyIds: List<UUID>): List<VaccinePlanEntity>

    /**
     * Booleans are stored as 0 and 1, so live rows sort before soft-deleted ones.
     */
    @Query("SELECT * FROM vaccine_plan_entries WHERE babyId = :babyId ORDER BY deleted, recommendedAgeMonths, doseNumber, vaccineName")
    suspend fun getAllByBabyIncludingDeleted(babyId: UUID): List<VaccinePlanEntity>

    @Query("SELECT * FROM vaccine_plan_entries WHERE id = :id")
    suspend fun getById(id: UUID): VaccinePlanEntity?

    @Query("SELECT * FROM vaccine_plan_entries WHERE traceId = :traceId LIMIT 1")
    suspend fun getByTraceId(traceId: UUID): VaccinePlanEntity?

    @Query("SELECT * FROM vaccine_plan_entries WHERE dirty = 1")
    suspend fun getDirty(): List<VaccinePlanEntity>

    /**
     * The default conflict strategy aborts, so a repeated id or trace id throws instead of
     * replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: VaccinePlanEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<VaccinePlanEntity>)

    @Update
    suspend fun update(entry: VaccinePlanEntity)

    /**
     * Hard delete that removes every row of the baby, soft-deleted ones included.
     */
    @Query("DELETE FROM vaccine_plan_entries WHERE babyId = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
