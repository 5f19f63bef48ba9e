/*
 * Turns a per-card key function into an index-based one via items[index].
 */
package com.cyvador.bubbook.ui.settings

class FontPickerItemKey(
    private val key: (FontCardInfo) -> Any,
    private val items: List<FontCardInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
