/*
 * Pairs an age in months with a value; sdValue may be null.
 */
package com.cyvador.bubbook.ui.stats

data class GrowthPoint(
    val ageMonths: Double,
    val value: Double,
    val sdValue: Double?
)
