/*
 * Room access to the vaccine_plan table. List reads skip soft-deleted rows and return them in
 * schedule order: recommended age, then dose number, then name. observeByBaby emits again whenever
 * the table changes. The id, trace id and dirty lookups also return deleted rows.
 */
package com.cyvador.bubbook.data.vaccine

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import java.util.UUID

import kotlinx.coroutines.flow.Flow

@Dao
interface VaccinePlanDao {
    @Query("SELECT * FROM vaccine_plan WHERE baby_id = :babyId AND deleted = 0 ORDER BY recommended_age_months, dose_number, vaccine_name")
    fun observeByBaby(babyId: UUID): Flow<List<VaccinePlanEntity>>

    @Query("SELECT * FROM vaccine_plan WHERE baby_id = :babyId AND deleted = 0 ORDER BY recommended_age_months, dose_number, vaccine_name")
    suspend fun getByBaby(babyId: UUID): List<VaccinePlanEntity>

    @Query("SELECT * FROM vaccine_plan WHERE baby_id IN (:babyIds) AND deleted = 0 ORDER BY baby_id, recommended_age_months, dose_number, vaccine_name")
    suspend fun getByBabyIds(babyIds: List<UUID>): List<VaccinePlanEntity>

    /**
     * Booleans are stored as 0 and 1, so live rows sort before soft-deleted ones.
     */
    @Query("SELECT * FROM vaccine_plan WHERE baby_id = :babyId ORDER BY deleted, recommended_age_months, dose_number, vaccine_name")
    suspend fun getAllByBabyIncludingDeleted(babyId: UUID): List<VaccinePlanEntity>

    @Query("SELECT * FROM vaccine_plan WHERE id = :id")
    suspend fun getById(id: UUID): VaccinePlanEntity?

    @Query("SELECT * FROM vaccine_plan WHERE trace_id = :traceId LIMIT 1")
    suspend fun getByTraceId(traceId: UUID): VaccinePlanEntity?

    @Query("SELECT * FROM vaccine_plan WHERE dirty = 1")
    suspend fun getDirty(): List<VaccinePlanEntity>

    /**
     * The default conflict strategy aborts, so a repeated id or trace id throws instead of
     * replacing the row.
     */
    @Insert
    suspend fun insert(entry: VaccinePlanEntity)

    @Insert
    suspend fun insertAll(entries: List<VaccinePlanEntity>)

    @Update
    suspend fun update(entry: VaccinePlanEntity)

    /**
     * Hard delete that removes every row of the baby, soft-deleted ones included.
     */
    @Query("DELETE FROM vaccine_plan WHERE baby_id = :babyId")
    suspend fun deleteByBaby(babyId: UUID)
}
