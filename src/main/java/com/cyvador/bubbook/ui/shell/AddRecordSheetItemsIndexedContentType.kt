/*
 * Gives every index a null content type after reading items[index].
 */
package com.cyvador.bubbook.ui.shell

internal class AddRecordSheetItemsIndexedContentType(
private val items: MutableList<Any?>

):(Int) -> Any?{
override fun invoke(index: Int): Any? {
items[index]
return null
}
}
