/*
 * Adapts an item-based contentType accessor to an index-based one by looking up items.
 */
package com.cyvador.bubbook.ui.settings

/**
 * 按下标取出 item，再交给以 item 为参数的 `contentType` 访问器。
 */
class FontPickerContentTypeAt(
    private val itemContentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(idx: Int): Any? = itemContentType(items[idx])
}
