/*
 * Selects which babies to export, each paired with its wire string.
 */
package com.cyvador.bubbook.data.export

enum class ExportScope(val wireValue: String) {
    CURRENT("current"),
    ALL("all")
}
