/*
 * One of the signed-in user's own join requests, as list_my_join_requests returns it.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyJoinRequestDto(
    val id: String,
    @SerialName("baby_id") val babyId: String,
    @SerialName("baby_name") val babyName: String,
    val relation: String,
    val status: String,
)
