/*
 * Handles one press-to-release pointer sequence for horizontal scrubbing. After the first down it
 * cancels any pending settle. It then waits until movement passes slop to decide the axis, and
 * during a horizontal drag it writes a clamped position into dragX and feeds a velocity tracker.
 * On release it launches a settle job and stores it in settle so the next press can cancel it. Any
 * other gesture just clears dragX.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.rhythmDragGesture(
    settle: Ref.ObjectRef<Job?>,
    latestDrag: State<Float?>,
    shift: Animatable<Float, AnimationVector1D>,
    slop: Float,
    latestWidth: State<Float>,
    latestScroll: State<RhythmScroll>,
    scope: CoroutineScope,
    dragX: MutableState<Float?>,
    dragMutex: MutatorMutex,
    heldStart: MutableState<Long?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // 新一轮按下：立刻取消仍在跑的 settle，别让它覆写本轮，连续拨要能随手打断。
    settle.element?.cancel()
    val velocityTracker = VelocityTracker()
    // 起点取当前拖动值，没有则取 shift 的当前值。
    val startShift = latestDrag.value ?: shift.value
    var totalDx = 0f
    var totalDy = 0f
    var horizontal: Boolean? = null
    do {
        val event = awaitPointerEvent()
        // Only the pointer that started the gesture is followed; if it is missing from an event,
        // that counts as a release.
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) {
            val width = latestWidth.value
            // 仅当本轮判定为水平且宽度有效时才交给 settle 惯性滑行。
            if (horizontal == true && width > 0f) {
                val bounds = latestScroll.value
                // dragX stays null if width was never positive during the drag, so the press-time
                // position is used instead.
                val from = dragX.value ?: startShift
                val vx = velocityTracker.calculateVelocity().x
                settle.element = scope.launch {
                    rhythmSettleLauncher(dragMutex, width, bounds, shift, from, vx, dragX, heldStart)
                }
            } else {
                // 纵向按下 / 点按 / 未判定：还原回原位，不碰 heldStart。
                dragX.value = null
            }
            break
        }
        val delta = change.positionChange()
        totalDx += delta.x
        totalDy += delta.y
        // The axis is decided once, on the first event past slop: with slop 8, dx 10 and dy 3 it
        // is horizontal, and equal magnitudes count as vertical.
        if (horizontal == null && (abs(totalDx) > slop || abs(totalDy) > slop)) {
            horizontal = abs(totalDx) > abs(totalDy)
        }
        // 只有判定为水平时才消费事件并更新拖动位置。
        if (horizontal == true) {
            // Consuming keeps other handlers from also acting on a horizontal drag, while vertical
            // movement stays unconsumed for them.
            change.consume()
            // Only movement after the axis is decided feeds the tracker, so the release velocity
            // ignores the slop phase.
            velocityTracker.addPointerInputChange(change)
            val width = latestWidth.value
            if (width > 0f) {
                val bounds = latestScroll.value
                val maxShift = rhythmMaxTranslation(width, bounds)
                // The offset is relative to the press: a start of 100 with dx -150 gives -50,
                // which is clamped to 0.
                dragX.value = (startShift + totalDx).coerceIn(0f, maxShift)
            }
        }
    } while (true)
}
