/*
 * Gives the record form's food library the selected baby's id.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableState

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.food.FoodLibraryViewModel

/** 将食物库绑定到当前宝宝；未选宝宝时不做任何事。 */
fun bindFoodLibrary(
    foodVm: FoodLibraryViewModel,
    baby: MutableState<BabyEntity?>,
) {
    // baby.value is read once here, so rebinding after a baby change needs another call.
    baby.value?.id?.let { foodVm.bind(it) }
}
