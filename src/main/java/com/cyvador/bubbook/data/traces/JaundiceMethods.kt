/*
 * Maps each fixed jaundice method key to the unit its readings use, so callers can choose a unit
 * from the method.
 */
package com.cyvador.bubbook.data.traces

/** fixed jaundice measurement methods. */
object JaundiceMethods {
    /** transcutaneous measurement recorded in mg/dL. */
    const val SKIN = "skin"

    /** blood measurement recorded in μmol/L. */
    const val BLOOD = "blood"

    /**
     * Any key other than SKIN or BLOOD throws IllegalStateException through error().
     */
    fun suggestedUnit(method: String): String =
        when (method) {
            SKIN -> "mg/dL"
            BLOOD -> "μmol/L"
            else -> error("未知黄疸测法: $method")
        }
}
