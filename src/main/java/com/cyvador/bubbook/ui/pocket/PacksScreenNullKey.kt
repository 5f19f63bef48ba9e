/*
 * A key function that ignores its item and always returns null.
 */
package com.cyvador.bubbook.ui.pocket

internal object PacksScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
