/*
 * Typed index-to-content-type lookup that applies contentType to items[index]; the result may be
 * null.
 */
package com.cyvador.bubbook.ui.inventory

internal class ListItemTypeLater<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
