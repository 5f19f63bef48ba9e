/*
 * Maps a grid index to its card's content type via items[index]; a null result passes through.
 */
package com.cyvador.bubbook.ui.settings

class FontPickerItemContentType(
    private val contentType: (FontCardInfo) -> Any?,
    private val items: List<FontCardInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
