/*
 * Rows with equal typeKey share a content type and can reuse compositions.
 */
package com.cyvador.bubbook.ui.home

/** [LazyListScope.itemsIndexed] 的 contentType 工厂：按条目的 typeKey 分类。 */
internal class HomeContentItemTypeKey(
    private val items: List<TimelineEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = items[i].typeKey
}
