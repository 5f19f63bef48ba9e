/*
 * Key accessor that ignores its item and always yields null.
 */
package com.cyvador.bubbook.ui.settings

/**
 * 对任意 item 都返回 `null` 的访问器。
 */
object FontPickerNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
