/*
 * Resolves an index to its item, then asks the lambda for that item's content type.
 */
package com.cyvador.bubbook.ui.pocket

internal class PacksScreenContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
