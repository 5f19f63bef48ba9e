package com.cyvador.bubbook.data

// The current clock, but always strictly after previous, so local change times keep increasing
// even if the clock steps back.
internal fun nextLocalChangeTime(previous: Long, now: Long = System.currentTimeMillis()): Long =
    maxOf(now, Math.addExact(previous, 1))
