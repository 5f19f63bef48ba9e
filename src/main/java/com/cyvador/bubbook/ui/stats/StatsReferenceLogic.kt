/*
 * Turns a baby's age and the reference preferences into the milk and sleep bands used by the stats
 * views. statsReferenceAge derives the age in days and months from the anchor date. The day count
 * selects an age band from milkReference or sleepReference unless a custom range overrides it.
 * statsReferences then assembles the result and drops both bands when references are disabled.
 */
package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.StatsReferencePreferences
import com.cyvador.bubbook.ui.babies.babyAgeAnchorDate
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

/** Age in days and months from [babyAgeAnchorDate]; flags whether premature correction applies. */
fun statsReferenceAge(baby: BabyEntity, end: LocalDate): StatsReferenceAge {
    val anchor = babyAgeAnchorDate(baby)
    // ChronoUnit counts whole units, and an anchor after end would give a negative count, so the
    // value is clamped to 0.
    val days = ChronoUnit.DAYS.between(anchor, end).coerceAtLeast(0).toInt()
    val months = ChronoUnit.MONTHS.between(anchor, end).coerceAtLeast(0).toInt()
    // Reports correction only when it is switched on and a non-blank due date exists; the shift
    // itself comes from babyAgeAnchorDate.
    val corrected = baby.prematureCorrection && !baby.dueDate.isNullOrBlank()
    return StatsReferenceAge(days = days, months = months, corrected = corrected)
}

/**
 * Suggested daily 奶量 range by age in days.
 */
fun milkReference(days: Int): StatsReferenceBand? = when {
    // Age ranges follow each other from day 0 with no gaps, so day 30 falls in the 600–800 band; a
    // negative age or one above 729 yields null.
    days in 0..6 -> StatsReferenceBand(min = 150, max = 450, gaugeMax = 700)
    days in 7..29 -> StatsReferenceBand(min = 450, max = 700, gaugeMax = 1_000)
    days in 30..89 -> StatsReferenceBand(min = 600, max = 800, gaugeMax = 1_100)
    days in 90..179 -> StatsReferenceBand(min = 700, max = 900, gaugeMax = 1_200)
    days in 180..269 -> StatsReferenceBand(min = 600, max = 800, gaugeMax = 1_100)
    days in 270..364 -> StatsReferenceBand(min = 500, max = 700, gaugeMax = 1_000)
    days in 365..729 -> StatsReferenceBand(min = 350, max = 500, gaugeMax = 800)
    else -> null
}

/**
 * Suggested daily total 睡眠 by age in days.
 */
fun sleepReference(days: Int): StatsReferenceBand? = when {
    // Covers days 0 through 2189; any other age yields null.
    days in 0..119 -> StatsReferenceBand(min = 780, max = 1_080, gaugeMax = 1_320)
    days in 120..364 -> StatsReferenceBand(min = 720, max = 960, gaugeMax = 1_200)
    days in 365..1094 -> StatsReferenceBand(min = 660, max = 840, gaugeMax = 1_080)
    days in 1095..2189 -> StatsReferenceBand(min = 600, max = 780, gaugeMax = 960)
    else -> null
}

fun statsReferences(
    days: Int,
    prefs: StatsReferencePreferences,
    breastMinutes: Int,
    breastCount: Int,
): StatsReferences {
    // A custom range replaces the age band for that stat only, so milk can be custom while sleep
    // stays age-based.
    val milk = prefs.customMilk?.toReference() ?: milkReference(days)
    val sleep = prefs.customSleep?.toReference() ?: sleepReference(days)
    // When disabled, both bands are dropped, but showReopen is set if either band would have
    // existed.
    if (!prefs.enabled) {
        return StatsReferences(
            milk = null,
            sleep = null,
            showReopen = milk != null || sleep != null,
        )
    }
    // hasBreastfeeding is true if any breastfeeding minutes or count were recorded.
    return StatsReferences(
        milk = milk,
        sleep = sleep,
        hasBreastfeeding = breastMinutes > 0 || breastCount > 0,
    )
}

/**
 * Custom ranges get a gauge about 15% above their max, rounded up: a max of 90 gives ceil(103.5) =
 * 104.
 */
private fun IntRange.toReference(): StatsReferenceBand = StatsReferenceBand(
    min = first,
    max = last,
    gaugeMax = ceil(last * 1.15).toInt(),
    isCustom = true,
)

/** Milk volume in ml: total bottle volume minus plain water. */
fun milkOnlyMl(mls: BottleTypeMls): Int = mls.total - mls.water

/** Daily bar strip height reference — at least ~115% of band max. */
fun referenceChartScale(peak: Int, band: StatsReferenceBand): Float =
    maxOf(peak.toFloat(), band.max * 1.15f)
