/*
 * Maps an index to its item's key through the supplied per-item key lambda.
 */
package com.cyvador.bubbook.ui.pocket

internal class PacksScreenItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
