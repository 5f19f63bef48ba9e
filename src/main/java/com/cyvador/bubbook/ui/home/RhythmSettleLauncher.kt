/*
 * Runs rhythmSettle under dragMutex, so a new settle cancels one still in progress instead of
 * letting two animate shift at the same time.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.MutableState

// 在 dragMutex 内执行松手 settle；新的 mutate 会打断仍在进行的同级操作。
internal suspend fun rhythmSettleLauncher(
    dragMutex: MutatorMutex,
    width: Float,
    bounds: RhythmScroll,
    shift: Animatable<Float, AnimationVector1D>,
    from: Float,
    vx: Float,
    dragX: MutableState<Float?>,
    heldStart: MutableState<Long?>,
) {
    // mutate suspends until the block finishes or a later mutate interrupts it.
    dragMutex.mutate {
        rhythmSettle(width, bounds, shift, from, vx, dragX, heldStart)
    }
}
