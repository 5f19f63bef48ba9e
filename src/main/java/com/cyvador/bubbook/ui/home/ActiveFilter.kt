/*
 * Bundles a filter: optional baby id, selected type and custom-type sets, an optional day, and a
 * diaper sub-mode.
 */
package com.cyvador.bubbook.ui.home

import java.util.UUID

data class ActiveFilter(
    val babyId: UUID?,
    val types: Set<String> = emptySet(),
    val customTypeIds: Set<String> = emptySet(),
    val epochDay: Long? = null,
    val diaperMode: DiaperFilterMode = DiaperFilterMode.ALL,
) {
    init {
        // Construction throws IllegalStateException when the diaper mode isn't ALL but "diaper" is
        // missing from types.
        if (diaperMode != DiaperFilterMode.ALL) {
            check("diaper" in types) { "尿布子筛选要先勾尿布" }
        }
    }
}
