/*
 * Turns a key function on row models into one that takes a list index.
 */
package com.cyvador.bubbook.ui.checklist

private class ChecklistBodyKey6(private val key: (ChecklistRowUi) -> Any, private val items: List<ChecklistRowUi>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
