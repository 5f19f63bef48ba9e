/*
 * Serializable single-field parameter object that carries the request id under the key
 * p_request_id, as the property name spells it.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class CancelJoinRequestParams(
    val p_request_id: String,
)
