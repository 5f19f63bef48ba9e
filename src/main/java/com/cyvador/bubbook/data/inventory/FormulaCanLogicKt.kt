/*
 * Summarises formula stock as the total remainingQty of opened cans plus the number of unopened
 * cans whose remainingQty is above zero, using the same non-deleted "bottle_formula" filter.
 */
@file:JvmName("FormulaCanLogicKt")

package com.cyvador.bubbook.data.inventory

import kotlin.collections.sumOf

fun formulaOverviewSummary(formulas: List<HouseholdSupplyItemEntity>): FormulaOverviewSummary {
    val bottles = formulas.filter {
        !it.deleted && it.usedIn == "bottle_formula"
    }
    val opened = bottles.filter { it.openedOn != null }
    val stockCans = bottles.count { it.openedOn == null && it.remainingQty > 0 }
    return FormulaOverviewSummary(
        opened.sumOf { it.remainingQty },
        stockCans,
    )
}
