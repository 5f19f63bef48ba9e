/*
 * Adapts a per-item key function to the index-based form a lazy list uses.
 */
package com.cyvador.bubbook.ui.checklist

private class ChecklistBodyKey2(private val key: (ChecklistRowUi) -> Any, private val items: List<ChecklistRowUi>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
