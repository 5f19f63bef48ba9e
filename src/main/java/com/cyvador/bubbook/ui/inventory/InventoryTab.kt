/*
 * Lists the four inventory categories: milk, diaper, formula and other.
 */
package com.cyvador.bubbook.ui.inventory

enum class InventoryTab {
    MILK,
    DIAPER,
    FORMULA,
    OTHER,
}
