/*
 * Defines six sleep-position string codes and lists them twice: in declared order, and in picker
 * order ending with NONE.
 */
package com.cyvador.bubbook.ui.record

/** 睡姿取值表 */
object SleepPositions {
    const val NONE = "none"
    const val SUPINE = "supine"
    const val LEFT = "left"
    const val RIGHT = "right"
    const val PRONE = "prone"
    const val HELD = "held"

    /** 全部睡姿取值 */
    val ALL: List<String> = listOf(NONE, SUPINE, LEFT, RIGHT, PRONE, HELD)

    /** 滚轮展示顺序 */
    val PICKER: List<String> = listOf(LEFT, SUPINE, RIGHT, PRONE, HELD, NONE)
}
