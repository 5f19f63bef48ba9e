/*
 * Adapts a per-row contentType function to LazyColumn's index-based lambda, looking each row up in
 * items by index.
 */
package com.cyvador.bubbook.ui.pocket

/** LazyColumn 的 contentType：按下标取行，再交给 contentType 函数。 */
class PackBodyContentType(
    private val contentType: (PackRow) -> Any?,
    private val items: List<PackRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
