/*
 * Serializable diaper record payload; diaperType is pee, poop or mixed. A linked supply item is
 * deducted by supplyDeductQty pieces.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class DiaperRecordData(
    val diaperType: String,
    val peeColor: String?,
    val poopColor: String?,
    val poopTexture: String?,
    val amount: String,
    val supplyItemId: String? = null,
    val supplyDeductQty: Double? = null,
) : RecordData
