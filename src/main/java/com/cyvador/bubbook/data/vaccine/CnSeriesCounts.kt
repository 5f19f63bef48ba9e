/*
 * Holds a series' included, total and completed dose counts; enabled means any are included,
 * partial means some but not all.
 */
package com.cyvador.bubbook.data.vaccine

data class CnSeriesCounts(
    val includedCount: Int,
    val totalCount: Int,
    val completedCount: Int,
) {
    /** Any dose included → series is enabled. */
    val enabled: Boolean get() = includedCount > 0
    /** 1 ≤ included < total → partial course. */
    val partial: Boolean get() = includedCount in 1 until totalCount
}
