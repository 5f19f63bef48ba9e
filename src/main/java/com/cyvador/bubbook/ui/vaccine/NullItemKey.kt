/*
 * A function object that ignores its argument and always returns null.
 */
package com.cyvador.bubbook.ui.vaccine

class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
