/*
 * Turns a per-item content-type function into a content-type lookup by list index.
 */
package com.cyvador.bubbook.ui.inventory

internal class LotContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
