/*
 * Post-meal comfort codes; KNOWN holds both states plus empty.
 */
package com.cyvador.bubbook.data.traces

/**
 * 进食后状态。空串允许（未选）。
 */
object FoodComfort {
    const val FINE = "fine"
    const val UNEASY = "uneasy"

    val KNOWN = setOf(FINE, UNEASY, "")
}
