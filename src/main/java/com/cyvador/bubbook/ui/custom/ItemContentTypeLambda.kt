/*
 * Adapts an item-to-content-type function to index lookups on items, and the result may be null.
 */
package com.cyvador.bubbook.ui.custom

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
