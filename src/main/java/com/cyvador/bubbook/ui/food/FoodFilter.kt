/*
 * The four constants have no properties; their ordinals follow declaration order.
 */
package com.cyvador.bubbook.ui.food

/**
 * Filters for the food chip rack.
 */
enum class FoodFilter {
    All,

    Eaten,

    Untried,

    Reacted,
}
