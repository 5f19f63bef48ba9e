/*
 * Adapts a span function that also needs the item to the grid's (scope, index) span callback by
 * looking the item up in items.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class AddRecordSheetItemsIndexedSpan(
private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
private val items: MutableList<Any?>

):(LazyGridItemSpanScope, Int) -> GridItemSpan{
override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, index, items[index])
}
