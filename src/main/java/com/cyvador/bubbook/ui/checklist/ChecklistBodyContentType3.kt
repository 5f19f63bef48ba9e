/*
 * Maps an index to its item's content type by applying contentType to items[index], and passes
 * null through.
 */
package com.cyvador.bubbook.ui.checklist

private class ChecklistBodyContentType3(private val contentType: (ChecklistRowUi) -> Any?, private val items: List<ChecklistRowUi>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
