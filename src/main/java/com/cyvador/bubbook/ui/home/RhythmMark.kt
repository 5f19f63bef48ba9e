/*
 * One event tick: its frac position and its event kind.
 */
package com.cyvador.bubbook.ui.home

data class RhythmMark(val frac: Float, val kind: RhythmMarkKind)
