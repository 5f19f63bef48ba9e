/*
 * Defines the three diaper type values as plain string constants.
 */
package com.cyvador.bubbook.ui.record

object DiaperTypes {
    const val MIXED = "mixed"
    const val PEE = "pee"
    const val POOP = "poop"
}
