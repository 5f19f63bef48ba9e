/*
 * Stateless singleton function returning null for any argument it receives.
 */
package com.cyvador.bubbook.ui.trash

// Default content type for list items: none.
private object TrashNullKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
