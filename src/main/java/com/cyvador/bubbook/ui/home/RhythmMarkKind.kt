/*
 * Tick event types. isDiaper is true only for pee, poop and mixed.
 */
package com.cyvador.bubbook.ui.home

/** 轨道内刻度的事件类型。 */
enum class RhythmMarkKind {
    Breast, Bottle, DiaperPee, DiaperPoop,
    /** 同一刻既有尿又有便。 */
    DiaperMixed;
    /** 三种尿布刻度（含合并）。 */
    val isDiaper: Boolean get() = this == DiaperPee || this == DiaperPoop || this == DiaperMixed
}
