/*
 * Meal-slot codes; despite its name, ALL also includes the empty string for no slot chosen.
 */
package com.cyvador.bubbook.data.traces

/**
 * 餐次。空串允许（未选）。
 */
object FoodMeals {
    const val MORNING = "morning"
    const val NOON = "noon"
    const val AFTERNOON = "afternoon"
    const val EVENING = "evening"

    val ALL = setOf(MORNING, NOON, AFTERNOON, EVENING, "")
}
