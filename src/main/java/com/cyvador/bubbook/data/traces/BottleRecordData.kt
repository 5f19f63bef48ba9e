/*
 * Serializable bottle record payload. A breast-milk bag bottle links the lot it drew from; a
 * formula bottle links the supply item and the grams deducted from it (supplyDeductQty).
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class BottleRecordData(
    val bottleType: String,
    val amountMl: Int,
    val startTime: Long,
    val endTime: Long,
    val lotId: String? = null,
    val supplyItemId: String? = null,
    val supplyDeductQty: Double? = null,
    val formulaWholeScoop: Boolean = false,
    val preparedMl: Int? = null,
    val formulaDeducted: Boolean = false,
) : RecordData
