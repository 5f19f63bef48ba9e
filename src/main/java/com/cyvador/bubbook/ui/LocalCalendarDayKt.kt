/*
 * Maps an epoch-millisecond instant to a zoned calendar day, and streams that day every 15 seconds
 * while emitting only when it differs; a change of system zone also counts as a change.
 */
package com.cyvador.bubbook.ui

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/** Resolves [nowMillis] to its local date in [zone]. */
fun localCalendarDay(
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): LocalCalendarDay =
    LocalCalendarDay(Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate(), zone)

/**
 * The local date in the system zone, polled coarsely so it rolls over at midnight. Emits only
 * when the day actually changes ([distinctUntilChanged]).
 */
fun localCalendarDays(): Flow<LocalCalendarDay> = flow {
    while (true) {
        emit(localCalendarDay())
        // The polling period means a midnight rollover can reach collectors up to 15 seconds late.
        delay(15_000L)
    }
}.distinctUntilChanged()
