/*
 * Maps a lazy-list index to the key of the row there.
 */
package com.cyvador.bubbook.ui.trash

private class TrashItemKeyAt(
    private val key: (TrashRowUi) -> Any,
    private val items: List<TrashRowUi>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
