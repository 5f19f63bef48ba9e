/*
 * Serializable parameters that pair a baby ID with a relation string.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names, p_ prefix included, as the keys.
 */
@Serializable
internal data class SetMyBabyRelationParams(val p_baby_id: String, val p_relation: String)
