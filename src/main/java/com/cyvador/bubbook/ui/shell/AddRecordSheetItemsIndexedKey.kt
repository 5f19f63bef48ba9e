/*
 * Turns an index into a grid key by passing it along with items[index].
 */
package com.cyvador.bubbook.ui.shell

internal class AddRecordSheetItemsIndexedKey(
private val key: (Int, Any?) -> Any?,
private val items: MutableList<Any?>

):(Int) -> Any?{
override fun invoke(index: Int): Any? = key(index, items[index])
}
