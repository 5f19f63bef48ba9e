/*
 * Two layout modes, CompactColumns and ExpandedRows, that hold no logic.
 */
package com.cyvador.bubbook.ui.widgets

enum class ComboLayoutMode { CompactColumns, ExpandedRows }
