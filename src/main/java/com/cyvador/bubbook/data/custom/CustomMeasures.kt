/*
 * Defines the three allowed measure strings, and require throws IllegalStateException for any
 * other value.
 */
package com.cyvador.bubbook.data.custom

object CustomMeasures {
    const val NONE: String = "none"
    const val NUMBER: String = "number"
    const val TIMER: String = "timer"

    val ALL: Set<String> = setOf(NONE, NUMBER, TIMER)

    fun require(measure: String) {
        check(measure in ALL) { "未知计量方式: $measure" }
    }
}
