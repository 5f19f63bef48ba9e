/*
 * Builds per-baby DataStore keys by prefixing the baby UUID, and reads or writes each metric's
 * custom range as a pair of int keys, min and max. read assembles StatsReferencePreferences,
 * treating a missing enabled flag as true and a missing range as no custom range.
 */
package com.cyvador.bubbook.data.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import java.util.UUID
import kotlin.ranges.IntRange

/** 按宝宝区分的月龄参考偏好键；未存开关时视为开启。 */
internal class StatsReferenceKeys(private val babyId: UUID) {
    val enabled = booleanPreferencesKey("${babyId}_enabled")

    private fun bound(metric: StatsReferenceMetric, end: String): Preferences.Key<Int> =
        intPreferencesKey("${babyId}_${metric.name}_$end")

    /**
     * Returns null unless both bounds are stored; for example, Milk min 100 and max 600 give
     * 100..600.
     */
    fun readRange(prefs: Preferences, metric: StatsReferenceMetric): IntRange? {
        val lower = prefs[bound(metric, "min")] ?: return null
        val upper = prefs[bound(metric, "max")] ?: return null
        val range = lower..upper
        check(metric.isValid(range)) { "月龄参考区间无效" }
        return range
    }

    fun read(prefs: Preferences): StatsReferencePreferences = StatsReferencePreferences(
        enabled = prefs[enabled] ?: true,
        customMilk = readRange(prefs, StatsReferenceMetric.Milk),
        customSleep = readRange(prefs, StatsReferenceMetric.Sleep),
    )

    fun writeRange(prefs: MutablePreferences, metric: StatsReferenceMetric, range: IntRange?) {
        val lowerKey = bound(metric, "min")
        val upperKey = bound(metric, "max")
        // Null clears both bounds together, so a later read sees no custom range.
        if (range == null) {
            prefs.remove(lowerKey)
            prefs.remove(upperKey)
            return
        }
        require(metric.isValid(range)) { "月龄参考区间无效" }
        prefs[lowerKey] = range.first
        prefs[upperKey] = range.last
    }

}
