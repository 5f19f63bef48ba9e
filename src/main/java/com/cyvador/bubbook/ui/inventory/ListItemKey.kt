/*
 * Looks up items[index] and applies key to it; an index outside the list throws.
 */
package com.cyvador.bubbook.ui.inventory

/**
 * Maps a lazy list index to the key of the item at that index.
 */
internal class ListItemKey(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
