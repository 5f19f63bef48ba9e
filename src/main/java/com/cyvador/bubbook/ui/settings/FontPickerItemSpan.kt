/*
 * Adapts a per-card span function to the grid's index form: the index selects the card, and the
 * span scope passes through unchanged.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FontPickerItemSpan(
    private val span: (LazyGridItemSpanScope, FontCardInfo) -> GridItemSpan,
    private val items: List<FontCardInfo>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(lazyGridItemSpanScope, items[index])
}
