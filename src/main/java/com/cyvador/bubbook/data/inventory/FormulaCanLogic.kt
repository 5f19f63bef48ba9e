/*
 * Converts can counts to grams and turns a household's formula-can records into unopened stock
 * groups and a list of opened cans. Both list functions keep only non-deleted items whose usedIn
 * is "bottle_formula", then split them by whether openedOn is set. stockGroups buckets cans by the
 * private StockKey and sorts the groups, while openedCans sorts individual cans by their computed
 * expiry.
 */
package com.cyvador.bubbook.data.inventory

import java.time.LocalDate
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import kotlin.comparisons.thenBy

object FormulaCanLogic {
    val COUNT_RANGE = 1..99
    val GRAMS_RANGE = 1..5000
    val GRAMS_PRESETS = listOf(400, 700, 800, 900)

    const val DEFAULT_OPEN_SHELF_DAYS = 30

    fun gramsFromCans(count: Int, gramsPerCan: Int): Int {
        require(count in COUNT_RANGE) { "罐数须在 1–99 之间" }
        require(gramsPerCan in GRAMS_RANGE) { "每罐克数须在 1–5000 之间" }
        // Both limits are checked first, so the largest product is 99 × 5000 = 495000, which fits
        // in Int. For example, 3 cans of 800 g gives 2400.
        return count * gramsPerCan
    }

    /**
     * Unopened formula cans grouped by (name, stage, per-can grams, unopened expiry,
     * scoop sizes). Per-can grams are rounded to 0.1 and scoop sizes to 0.01 before
     * grouping. Cans with nothing left each form their own group.
     *
     * Groups are sorted by unopened expiry (missing dates last), then name, then the
     * creation time of their first item.
     */
    fun stockGroups(formulas: List<HouseholdSupplyItemEntity>): List<FormulaStockGroup> {
        // The items are sorted before grouping because groupBy keeps encounter order, so
        // items.first() in each group is its earliest-created can.
        val all = formulas
            .asSequence()
            .filter { !it.deleted && it.usedIn == "bottle_formula" }
            .filter { it.openedOn == null }
            .sortedWith(compareBy({ it.createdAt }, { it.id.toString().lowercase() }))
            .toList()
        // A remainingQty of zero or below goes to empties.
        val (withRemaining, empties) = all.partition { it.remainingQty > 0.0 }
        val byCard = withRemaining
            .groupBy {
                // Math.rint rounds half to even, so 799.96 becomes 800.0 and merges with 800.0,
                // while 799.94 becomes 799.9.
                StockKey(
                    name = it.name.trim(),
                    stage = FormulaStages.filterKey(it.size),
                    perCanGrams = Math.rint(it.remainingQty * 10) / 10,
                    unopenedExpiry = it.unopenedExpiry,
                    gramsPerScoop = it.gramsPerScoop?.let { grams -> Math.rint(grams * 100) / 100 },
                    mlPerScoop = it.mlPerScoop?.let { ml -> Math.rint(ml * 100) / 100 },
                )
            }
            .map { (k, g) -> FormulaStockGroup(g, k.perCanGrams) }
        val empty = empties.map { FormulaStockGroup(listOf(it), it.remainingQty) }
        return (byCard + empty).sortedWith(
            compareBy<FormulaStockGroup, LocalDate?>(nullsLast(naturalOrder())) {
                // The date is parsed as ISO-8601, and a malformed string throws during sorting.
                it.unopenedExpiry?.let(LocalDate::parse)
            }.thenBy(FormulaStockGroup::name).thenBy { it.items.first().createdAt },
        )
    }

    /**
     * Cans whose expiry is null sort last. Ties are broken by createdAt and then by the lowercased
     * id, so the order stays the same from call to call.
     */
    fun openedCans(formulas: List<HouseholdSupplyItemEntity>): List<HouseholdSupplyItemEntity> =
        formulas.filter {
            !it.deleted &&
                it.usedIn == "bottle_formula" &&
                it.openedOn != null
        }.sortedWith(
            compareBy<HouseholdSupplyItemEntity, LocalDate?>(nullsLast(naturalOrder())) {
                FormulaExpiry.expiryDate(it)
            }
                .thenBy { it.createdAt }
                .thenBy { it.id.toString().lowercase() },
        )

    /**
     * Data-class equality compares all six fields, and null stages or scoop values match each
     * other.
     */
    private data class StockKey(
        val name: String,
        val stage: String?,
        val perCanGrams: Double,
        val unopenedExpiry: String?,
        val gramsPerScoop: Double?,
        val mlPerScoop: Double?,
    )
}
