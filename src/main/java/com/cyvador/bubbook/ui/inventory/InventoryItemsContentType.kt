/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.cyvador.bubbook.ui.inventory

private class InventoryItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
