package com.cyvador.bubbook.ui.stats

/**
 * Accumulates one day's breast minutes, bottle mL per type, sleep seconds and segment or mark
 * lists in mutable fields. Bottle amounts enter only through addBottle, so bottleMl and
 * bottleByType always agree.
 */
internal class DayFeedCounts(
    var breastMinutes: Int = 0,
    var formulaMl: Int = 0,
    var waterMl: Int = 0,
    var bagMl: Int = 0,
    var customMl: Int = 0,
    var sleepSeconds: Int = 0,
    val sleepSegments: MutableList<SleepSegment> = mutableListOf(),
    val walkSegments: MutableList<SleepSegment> = mutableListOf(),
    val feedMarks: MutableList<FeedMark> = mutableListOf(),
) {
    val bottleMl: Int get() = formulaMl + waterMl + bagMl + customMl
    /**
     * Copies the current Int values, so later addBottle calls leave the returned object unchanged.
     */
    fun bottleByType() = BottleTypeMls(formulaMl, waterMl, bagMl, customMl)
    /**
     * Adds ml to the field for kind; e.g. Water with 90 raises waterMl and bottleMl by 90.
     */
    fun addBottle(kind: BottleStatKind, ml: Int) {
        when (kind) {
            BottleStatKind.Formula -> formulaMl += ml
            BottleStatKind.Water -> waterMl += ml
            BottleStatKind.Bag -> bagMl += ml
            BottleStatKind.Custom -> customMl += ml
        }
    }
}
