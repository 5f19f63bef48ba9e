/*
 * Declares the four stages, Ignore through Save, visible only inside the module.
 */
package com.cyvador.bubbook.ui.widgets

internal enum class WidgetLogStage { Ignore, Pending, StockWarn, Save }
