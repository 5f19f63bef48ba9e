/*
 * Pocket screen state: an optional baby, nullable summary strings per section, a milk bag count
 * defaulting to 0 and an optional diaperDays.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.babies.BabyEntity

data class PocketUi(
    val baby: BabyEntity? = null,
    val checklistSub: String? = null,
    val milkBags: Int = 0,
    val diaperDays: Int? = null,
    val vaccineSub: String? = null,
    val foodSub: String? = null,
    val firstSub: String? = null,
    val diarySub: String? = null,
)
