/*
 * Returns whatever contentType gives for items[index], which may be null.
 */
package com.cyvador.bubbook.ui.inventory

internal class ListItemType(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
