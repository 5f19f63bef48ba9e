package com.cyvador.bubbook.ui

import java.time.LocalDate
import java.time.ZoneId

/** A calendar date in a concrete zone. */
data class LocalCalendarDay(val date: LocalDate, val zone: ZoneId) {
    /** Start of [date] in [zone] (DST-safe: gaps/overlaps are resolved by JDK). */
    val startMillis: Long get() = date.atStartOfDay(zone).toInstant().toEpochMilli()
}
