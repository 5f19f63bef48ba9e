/*
 * Gives every lot list item a null content type, whatever the input.
 */
package com.cyvador.bubbook.ui.inventory

private val NullLotContentType: (Any?) -> Nothing? = { null }
