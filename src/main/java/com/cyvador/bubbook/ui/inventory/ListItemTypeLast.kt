/*
 * Typed index-to-content-type lookup with a block body; null results are returned unchanged.
 */
package com.cyvador.bubbook.ui.inventory

internal class ListItemTypeLast<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
