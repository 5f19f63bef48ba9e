/*
 * Wraps one supply row per can plus a per-can gram figure and derives display fields from those
 * rows.
 */
package com.cyvador.bubbook.data.inventory

/**
 * A group of formula cans, each its own [HouseholdSupplyItemEntity] row. Name, size and expiry
 * are read from the representative (first) item.
 */
data class FormulaStockGroup(
    val items: List<HouseholdSupplyItemEntity>,
    val perCanGrams: Double
) {
    /**
     * first() throws NoSuchElementException on an empty list, so every property except canCount
     * and totalGrams needs at least one item.
     */
    val name: String get() = items.first().name.trim()
    val size: String? get() = items.first().size
    val unopenedExpiry: String? get() = items.first().unopenedExpiry
    val canCount: Int get() = items.size

    /** Total grams across every can in the group. */
    val totalGrams: Double get() = items.sumOf { it.remainingQty.toDouble() }

    // Read from the representative (first) row.
    val canOpen: Boolean get() = items.first().remainingQty > 0
}
