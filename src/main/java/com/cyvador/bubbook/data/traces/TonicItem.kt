/*
 * Serializable name, amount and unit; unlike the two records, not a RecordData.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class TonicItem(
    val name: String,
    val amount: Double,
    val unit: String
)
