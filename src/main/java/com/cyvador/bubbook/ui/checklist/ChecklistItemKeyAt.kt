/*
 * Turns a per-item key function into an index lookup. An out-of-range index throws.
 */
package com.cyvador.bubbook.ui.checklist

class ChecklistItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
