/*
 * Carries two overview figures: opened grams as a Double and unopened cans as an Int.
 */
package com.cyvador.bubbook.data.inventory

data class FormulaOverviewSummary(
    val openedGrams: Double,
    val unopenedCans: Int
)
