/*
 * Acceptance codes stored as plain strings; KNOWN lists every allowed value, including empty.
 */
package com.cyvador.bubbook.data.traces

/**
 * 辅食愿意程度。空串允许（未选）。
 */
object FoodAcceptance {
    const val ALL = "all"
    const val SOME = "some"
    const val TASTE = "taste"
    const val REFUSED = "refused"

    val KNOWN = setOf(ALL, SOME, TASTE, REFUSED, "")
}
