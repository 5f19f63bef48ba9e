/*
 * Holds bottle millilitres split across the four stat tiles, with a total derived from them.
 */
package com.cyvador.bubbook.ui.stats

/**
 * Aggregate mL per bottle-type stat tile (see [BottleStatKind]); [total] is
 * the sum of all four.
 */
data class BottleTypeMls(
    val formula: Int = 0,
    val water: Int = 0,
    val bag: Int = 0,
    val custom: Int = 0,
) {
    /**
     * Recomputed on every read, e.g. 120, 0, 60, 0 gives 180.
     */
    val total: Int get() = formula + water + bag + custom
}
