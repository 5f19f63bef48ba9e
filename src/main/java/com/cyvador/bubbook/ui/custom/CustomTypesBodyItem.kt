/*
 * Renders one row of the custom-type list: invoke picks the item at index from the held list and
 * passes it to CustomTypeRow with both callbacks and swipeEpoch.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * [CustomTypesBody] 列表一行；闭包持于 [items]，供 [androidx.compose.foundation.lazy.LazyListScope.items] 传 index。
 */
internal class CustomTypesBodyItem(
    private val items: List<CustomTypeRowUi>,
    private val onOpen: (CustomTypeRowUi) -> Unit,
    private val onSwipeDelete: (CustomTypeRowUi) -> Unit,
    private val swipeEpoch: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or this throws.
        val ui = items[index]
        CustomTypeRow(ui, onOpen, onSwipeDelete, swipeEpoch)
    }
}
