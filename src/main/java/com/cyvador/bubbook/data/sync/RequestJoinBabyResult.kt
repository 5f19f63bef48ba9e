/*
 * Decoded reply to a join-baby request, naming the baby and a status.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent request_id or relation decode as null.
 */
@Serializable
data class RequestJoinBabyResult(
    val status: String,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("baby_id") val babyId: String,
    @SerialName("baby_name") val babyName: String,
    val relation: String? = null,
)
