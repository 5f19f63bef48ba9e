/*
 * A stateless singleton that fits any item-to-key function slot, and its result ignores the item.
 */
package com.cyvador.bubbook.ui.custom

/** 无 itemKey 时返回 null */
object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
