/*
 * Fixed set of four named tape tones for callers to choose from.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class TapeTone { Mustard, Sage, Blush, Indigo }
