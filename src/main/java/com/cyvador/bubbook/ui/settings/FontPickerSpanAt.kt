/*
 * Adapts an item-based grid span accessor to the index-based form a lazy grid calls, looking each
 * item up by position in the list.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 按下标取出 item，再交给以 item 为参数的 `span` 访问器。
 */
class FontPickerSpanAt(
    private val itemSpan: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * Indices outside the list throw rather than yield a default span.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        idx: Int,
    ): GridItemSpan = itemSpan(scope, items[idx])
}
