/*
 * A stateless singleton that ignores the card and always returns null.
 */
package com.cyvador.bubbook.ui.settings

// Default content type for the font cards: every card gets null.
object FontPickerNullKey : (FontCardInfo) -> Any? {
    override fun invoke(item: FontCardInfo) = null
}
