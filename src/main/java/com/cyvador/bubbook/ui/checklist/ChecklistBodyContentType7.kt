/*
 * Looks up the item at an index and returns whatever contentType gives for it, null included.
 */
package com.cyvador.bubbook.ui.checklist

private class ChecklistBodyContentType7(private val contentType: (ChecklistRowUi) -> Any?, private val items: List<ChecklistRowUi>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
