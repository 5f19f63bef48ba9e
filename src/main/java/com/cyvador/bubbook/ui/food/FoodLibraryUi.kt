/*
 * Food screen state: optional baby and library, plus meal pairs, empty by default.
 */
package com.cyvador.bubbook.ui.food

import com.cyvador.bubbook.data.babies.BabyEntity

data class FoodLibraryUi(
    val baby: BabyEntity? = null,
    val library: FoodLibrary? = null,
    val meals: List<Pair<String, Long>>? = emptyList(),
)
