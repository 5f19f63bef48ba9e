/*
 * Allowed bounds per metric; isValid requires both ends inside bounds and first strictly below
 * last.
 */
package com.cyvador.bubbook.data.datastore

import kotlin.ranges.IntRange

enum class StatsReferenceMetric(val bounds: IntRange, val step: Int) {
    Milk(50..2_000, 50),
    Sleep(240..1_320, 30);

    fun isValid(range: IntRange): Boolean = range.first in bounds &&
        range.last in bounds &&
        range.first < range.last
}
