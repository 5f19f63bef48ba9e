/*
 * Turns a per-item content-type function into an index lookup, reading items[index] on every call.
 */
package com.cyvador.bubbook.ui.checklist

class ChecklistItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
