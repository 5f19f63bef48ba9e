/*
 * Turns an item-aware span lambda into the index-based form a lazy grid calls, looking up the item
 * and running the lambda in the given scope.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PackIconGridIndexedSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        with(scope) { span(index, items[index]) }
}
