package com.cyvador.bubbook.ui.food

/**
 * Aggregated eaten state for one food: how many times, and the first and last times.
 */
data class FoodEaten(val count: Int, val first: Long, val last: Long)
