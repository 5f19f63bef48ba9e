/*
 * Adapts an item-based key accessor to an index-based one over a fixed list.
 */
package com.cyvador.bubbook.ui.settings

/**
 * 按下标取出 item，再交给以 item 为参数的 `key` 访问器。
 */
class FontPickerKeyAt(
    private val itemKey: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(idx: Int): Any? = itemKey(items[idx])
}
