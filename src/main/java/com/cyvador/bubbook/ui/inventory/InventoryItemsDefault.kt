/*
 * Compose treats items with a null content type as compatible for slot reuse.
 */
package com.cyvador.bubbook.ui.inventory

// Default content type for list items: always none.
private object InventoryItemsDefault : (Any?) -> Nothing? {
  override fun invoke(value: Any?): Nothing? = null
}
