/*
 * Bundles one category's food items with counts of eaten items and the category total.
 */
package com.cyvador.bubbook.ui.food

data class FoodGroup(
    val category: String,
    val items: List<FoodItem>,
    val eatenCount: Int,
    val total: Int,
)
