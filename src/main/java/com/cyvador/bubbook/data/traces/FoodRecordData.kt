/*
 * Serializable food entry whose meal, acceptance and comfort fields hold codes from FoodMeals,
 * FoodAcceptance and FoodComfort.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * The defaults let input without these optional fields still decode.
 */
@Serializable
data class FoodRecordData(
    val foodType: String,
    val time: Long,
    val foods: List<String> = emptyList(),
    val meal: String = "",         // FoodMeals
    val acceptance: String = "",   // FoodAcceptance
    val comfort: String = "",      // FoodComfort
) : RecordData
