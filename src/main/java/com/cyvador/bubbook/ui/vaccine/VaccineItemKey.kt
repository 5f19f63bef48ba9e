/*
 * Maps an index to key(items[index]), so the index must be within items.
 */
package com.cyvador.bubbook.ui.vaccine

class VaccineItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
