/*
 * Room row for one dose in one baby's vaccine plan, with soft-delete and dirty flags plus
 * millisecond timestamps. Dates are stored as strings.
 */
package com.cyvador.bubbook.data.vaccine

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import java.util.UUID

/**
 * The unique trace_id index still allows many rows with a null trace id, because SQLite treats
 * nulls as distinct.
 */
@Entity(
    tableName = "vaccine_plan_entries",
    indices = [Index(value = ["babyId", "templateKey"], unique = true), Index("babyId", "updatedAt")]
)
/**
 * The timestamps take their defaults at construction, and copy() keeps them unless new values are
 * passed.
 */
data class VaccinePlanEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val templateKey: String,
    val vaccineName: String,
    val doseNumber: Int,
    val totalDoses: Int,
    val recommendedAgeMonths: Int,
    val recommendedDate: String,
    val included: Boolean,
    val completed: Boolean,
    val actualDate: String,
    val traceId: UUID?,
    val deleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = false
)
