/*
 * Holds a string resource ID paired with a tag string.
 */
package com.cyvador.bubbook.ui.inventory

data class InventoryAddColors(
    val labelRes: Int,
    val tag: String,
)
