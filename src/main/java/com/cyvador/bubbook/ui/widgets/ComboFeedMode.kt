/*
 * Feed modes, BOTTLE or BREAST, kept as plain values without behaviour.
 */
package com.cyvador.bubbook.ui.widgets

enum class ComboFeedMode { BOTTLE, BREAST }
