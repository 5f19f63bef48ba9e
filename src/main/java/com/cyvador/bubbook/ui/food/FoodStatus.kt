/*
 * Ranks food statuses, with the most severe reaction first and untried foods last.
 */
package com.cyvador.bubbook.ui.food

/** A food's status; declaration order is the sort order inside a group. */
enum class FoodStatus {
    Allergy,
    Clear,
    Mild,
    Watch,
    Ok,
    Untried,
}
