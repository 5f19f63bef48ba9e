/*
 * Adapts FoodGroupHead to a lazy list row, drawing the header for the held group.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FoodGroupHeadItem(
    private val group: FoodGroup,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FoodGroupHead(group)
    }
}
