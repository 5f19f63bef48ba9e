/*
 * Per-unit scale settings for the two jaundice units; any other unit string throws
 * IllegalStateException via error.
 */
package com.cyvador.bubbook.data.traces

import kotlin.ranges.ClosedFloatingPointRange

/**
 * 黄疸单位工具：量程、步进、小数位、刻度主刻度间隔。
 */
object JaundiceUnits {
    const val MG_DL = "mg/dL"
    const val UMOL = "\u03bcmol/L"

    fun range(unit: String): ClosedFloatingPointRange<Double> = when (unit) {
        MG_DL -> 0.0..25.0
        UMOL -> 0.0..430.0
        else -> error("未知黄疸单位: $unit")
    }

    fun step(unit: String): Double = when (unit) {
        MG_DL -> 0.1
        UMOL -> 1.0
        else -> error("未知黄疸单位: $unit")
    }

    /**
     * Matches the step: 0.1 needs one decimal place, and 1.0 needs none.
     */
    fun decimals(unit: String): Int = when (unit) {
        MG_DL -> 1
        UMOL -> 0
        else -> error("未知黄疸单位: $unit")
    }

    /** 刻度主刻度间隔（以步进为单位）。 */
    fun majorEvery(unit: String): Int = when (unit) {
        // Counted in steps: 10 × 0.1 gives a major tick every 1.0 mg/dL, and 50 × 1.0 gives one
        // every 50 μmol/L.
        MG_DL -> 10
        UMOL -> 50
        else -> error("未知黄疸单位: $unit")
    }
}
