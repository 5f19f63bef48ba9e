/*
 * Runs an endless pointer-input loop that hands every gesture to homeRhythmDragHandler along with
 * the drag, shift animation, width, scroll, mutex and hold-time state. A single Ref holder is made
 * before the loop, so each gesture sees whatever the previous one left in it.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** 手势循环。 */
internal suspend fun CoroutineScope.homeRhythmDragLoop(
    pointerInput: PointerInputScope,
    latestDrag: State<Float>,
    shift: Animatable<Float, AnimationVector1D>,
    slop: Float,
    latestWidth: State<Float>,
    latestScroll: State<RhythmScroll>,
    dragX: MutableState<Float>,
    dragMutex: MutatorMutex,
    heldStart: MutableState<Long>,
) {
    // 在各次手势之间共享的状态
    val gestureRef = Ref.ObjectRef<Any?>()
    pointerInput.awaitEachGesture {
        // The outer CoroutineScope is passed because the gesture block's own scope is restricted
        // and cannot launch coroutines.
        homeRhythmDragHandler(
            gestureRef,
            latestDrag,
            shift,
            slop,
            latestWidth,
            latestScroll,
            this@homeRhythmDragLoop,
            dragX,
            dragMutex,
            heldStart,
        )
    }
}
