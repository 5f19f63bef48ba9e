/*
 * Gives every row the same null content type.
 */
package com.cyvador.bubbook.ui.checklist

private object ChecklistBodyNoContentType9 : (ChecklistRowUi) -> Any? {
    override fun invoke(item: ChecklistRowUi): Any? = null
}
