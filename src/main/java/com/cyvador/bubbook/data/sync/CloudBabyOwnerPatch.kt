/*
 * Serializable patch of three fields: fridgeTtlDays and vaccinePlan map to the snake_case keys
 * fridge_ttl_days and vaccine_plan, and title keeps its name.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudBabyOwnerPatch(
    @SerialName("fridge_ttl_days") val fridgeTtlDays: Int,
    @SerialName("vaccine_plan") val vaccinePlan: String,
    val title: String,
)
