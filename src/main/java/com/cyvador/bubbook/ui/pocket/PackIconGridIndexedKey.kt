/*
 * Turns a per-item key lambda into an index-based one by looking up the item.
 */
package com.cyvador.bubbook.ui.pocket

internal class PackIconGridIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
