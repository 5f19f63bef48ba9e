/*
 * Holds an age in whole days and months, plus whether premature correction applies.
 */
package com.cyvador.bubbook.ui.stats

data class StatsReferenceAge(val days: Int, val months: Int, val corrected: Boolean)
