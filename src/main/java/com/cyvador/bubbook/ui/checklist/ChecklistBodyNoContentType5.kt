/*
 * Content-type function that gives null for every row.
 */
package com.cyvador.bubbook.ui.checklist

private object ChecklistBodyNoContentType5 : (ChecklistRowUi) -> Any? {
    override fun invoke(item: ChecklistRowUi): Any? = null
}
