/*
 * Three modes, whose ordinals follow declaration order: LEFT 0, RIGHT 1, SPLIT 2.
 */
package com.cyvador.bubbook.ui.record

/** 亲喂自动填充方式 */
enum class BreastAutoFillMode {
    LEFT,
    RIGHT,
    SPLIT,
}
