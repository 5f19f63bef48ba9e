/*
 * The same typed index-to-key lookup, with invoke written as a block body.
 */
package com.cyvador.bubbook.ui.inventory

internal class ListItemKeyLast<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
