/*
 * Adapts FoodPosts to a lazy list row, handing it the library this item holds.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FoodPostsItem(
    private val library: FoodLibrary,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        FoodPosts(library)
    }
}
