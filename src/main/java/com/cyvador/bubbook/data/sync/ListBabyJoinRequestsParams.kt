/*
 * Wraps one baby id, serialized under its property name p_baby_id.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ListBabyJoinRequestsParams(val p_baby_id: String)
