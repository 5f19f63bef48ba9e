/*
 * Maps a lazy-list index to its row's content type; null is allowed.
 */
package com.cyvador.bubbook.ui.trash

private class TrashItemContentTypeAt(
    private val contentType: (TrashRowUi) -> Any?,
    private val items: List<TrashRowUi>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
