/*
 * Room row for one dose in one baby's vaccine plan, with soft-delete and dirty flags plus
 * millisecond timestamps. Dates are stored as strings.
 */
package com.cyvador.bubbook.data.vaccine

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import java.util.UUID

/**
 * The unique trace_id index still allows many rows with a null trace id, because SQLite treats
 * nulls as distinct.
 */
@Entity(
    tableName = "vaccine_plan",
    indices = [Index("baby_id"), Index("trace_id", unique = true)]
)
/**
 * The timestamps take their defaults at construction, and copy() keeps them unless new values are
 * passed.
 */
data class VaccinePlanEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "baby_id") val babyId: UUID,
    @ColumnInfo(name = "template_key") val templateKey: String,
    @ColumnInfo(name = "vaccine_name") val vaccineName: String,
    @ColumnInfo(name = "dose_number") val doseNumber: Int,
    @ColumnInfo(name = "total_doses") val totalDoses: Int,
    @ColumnInfo(name = "recommended_age_months") val recommendedAgeMonths: Int,
    @ColumnInfo(name = "recommended_date") val recommendedDate: String,
    val included: Boolean,
    val completed: Boolean,
    @ColumnInfo(name = "actual_date") val actualDate: String,
    @ColumnInfo(name = "trace_id") val traceId: UUID?,
    val deleted: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = false
)
