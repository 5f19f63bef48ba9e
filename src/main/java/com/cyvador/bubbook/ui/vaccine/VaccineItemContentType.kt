/*
 * Maps an index to contentType(items[index]), so the index must lie within items.
 */
package com.cyvador.bubbook.ui.vaccine

class VaccineItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
