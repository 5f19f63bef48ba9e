/*
 * Adapts the clock-face gesture to Compose pointer input. Every constructor value is forwarded
 * unchanged to clockFaceGesture. The caller owns the mutable state (dragging, advanceJob, angle,
 * reach), so the gesture's changes are visible outside this handler.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Pointer-input handler for one [AnalogClockFace]: runs the clock-face gesture
 * once for every press on the face.
 */
internal class ClockFaceGestureHandler(
    private val mode: ClockMode,
    private val scope: CoroutineScope,
    private val dragging: MutableState<Boolean>,
    private val advanceJob: MutableState<Job?>,
    private val pxPerDp: Float,
    private val angle: Animatable<Float, AnimationVector1D>,
    private val onHour: (Int) -> Unit,
    private val onMinute: (Int) -> Unit,
    private val reach: Animatable<Float, AnimationVector1D>,
    private val onHourCommitted: () -> Unit,
) {
    suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for every pointer to lift before looping, so each press runs
        // exactly one clockFaceGesture.
        awaitEachGesture {
            // Arguments are passed by position. Swapping same-typed pairs such as onHour/onMinute
            // or angle/reach would still compile but route values wrongly.
            trackClockPointer(
                mode, scope, dragging, advanceJob, pxPerDp, angle, onHour, onMinute,
                reach, onHourCommitted,
            )
        }
    }
}
