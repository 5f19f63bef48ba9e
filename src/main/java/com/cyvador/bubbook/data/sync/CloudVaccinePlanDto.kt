/*
 * Describes one planned vaccine dose for a baby as exchanged during cloud sync, mapped to
 * snake_case JSON keys through kotlinx.serialization.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudVaccinePlanDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    @SerialName("template_key") val templateKey: String,
    @SerialName("vaccine_name") val vaccineName: String,
    @SerialName("dose_number") val doseNumber: Int,
    @SerialName("total_doses") val totalDoses: Int,
    @SerialName("recommended_age_months") val recommendedAgeMonths: Int,
    @SerialName("recommended_date") val recommendedDate: String,
    @EncodeDefault val included: Boolean = true,
    @EncodeDefault val completed: Boolean = false,
    @EncodeDefault @SerialName("actual_date") val actualDate: String = "",
    @EncodeDefault @SerialName("trace_id") val traceId: String? = null,
    @EncodeDefault val deleted: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("sync_revision") val syncRevision: Long = 0,
)
