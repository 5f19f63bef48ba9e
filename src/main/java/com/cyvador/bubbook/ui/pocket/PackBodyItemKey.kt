/*
 * Adapts a per-row key function to LazyColumn's index-based key lambda by indexing items.
 */
package com.cyvador.bubbook.ui.pocket

/** LazyColumn 的 item key：按下标取行，再交给 key 函数。 */
class PackBodyItemKey(
    private val key: (PackRow) -> Any,
    private val items: List<PackRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
