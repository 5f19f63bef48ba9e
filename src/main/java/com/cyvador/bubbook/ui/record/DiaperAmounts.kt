/*
 * Defines the three diaper amount values as plain string constants.
 */
package com.cyvador.bubbook.ui.record

object DiaperAmounts {
    const val LESS = "less"
    const val MEDIUM = "medium"
    const val MORE = "more"
}
