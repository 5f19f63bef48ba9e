/*
 * Adapts a two-argument key function to the index-only form, so an out-of-range index throws.
 */
package com.cyvador.bubbook.ui.home

/**
 * [LazyListScope.itemsIndexed] 的 key 工厂：按下标取出条目，交给 [key] 生成 key。
 */
internal class HomeContentItemKey(
    private val key: (Int, TimelineEntry) -> Any,
    private val items: List<TimelineEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
