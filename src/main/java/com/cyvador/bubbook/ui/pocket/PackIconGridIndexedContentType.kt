/*
 * Gives every grid cell the same null content type, but only for valid indexes.
 */
package com.cyvador.bubbook.ui.pocket

internal class PackIconGridIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails here.
        items[index]
        return null
    }
}
