/*
 * Typed index-to-key lookup that applies key to items[index] and throws for out-of-range indices.
 */
package com.cyvador.bubbook.ui.inventory

internal class ListItemKeyLater<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
