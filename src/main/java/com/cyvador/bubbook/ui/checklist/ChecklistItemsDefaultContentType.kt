/*
 * Returns null for every item, so all items share one content type.
 */
package com.cyvador.bubbook.ui.checklist

object ChecklistItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
