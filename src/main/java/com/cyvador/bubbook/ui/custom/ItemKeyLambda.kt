/*
 * Adapts an item-to-key function to index lookups by keying items[i]; an out-of-range index
 * throws.
 */
package com.cyvador.bubbook.ui.custom

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
