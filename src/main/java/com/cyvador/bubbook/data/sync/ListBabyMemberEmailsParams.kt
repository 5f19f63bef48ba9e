/*
 * Carries one baby id, which kotlinx serialization writes under the key p_baby_id.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ListBabyMemberEmailsParams(val p_baby_id: String)
