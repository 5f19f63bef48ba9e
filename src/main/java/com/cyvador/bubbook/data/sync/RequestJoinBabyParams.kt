/*
 * Serializable share code and relation sent when requesting to join a baby.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class RequestJoinBabyParams(
    val p_share_code: String,
    val p_relation: String,
)
