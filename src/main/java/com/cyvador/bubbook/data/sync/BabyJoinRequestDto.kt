/*
 * One pending request to join a baby, as list_baby_join_requests returns it to the baby's owner.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BabyJoinRequestDto(
    val id: String,
    @SerialName("requester_user_id") val requesterUserId: String,
    val relation: String,
    val email: String = "",
)
