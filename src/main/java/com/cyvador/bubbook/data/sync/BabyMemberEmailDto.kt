/*
 * Serializable member record whose userId is read from and written to the JSON key user_id, with
 * email and role under their own names.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BabyMemberEmailDto(
    @SerialName("user_id") val userId: String,
    val email: String,
    val role: String,
)
