/*
 * Handles one press-drag-release gesture on the clock face. Each pointer position becomes an hour
 * or a minute: the angle and reach values snap to match it and the value is reported through a
 * callback. The dragging and advanceJob states are shared with the caller. After an hour is
 * picked, a delayed commit is scheduled and kept in advanceJob, so the next press can cancel it.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.hypot

internal suspend fun AwaitPointerEventScope.trackClockPointer(
    mode: ClockMode,
    coroutineScope: CoroutineScope,
    dragging: MutableState<Boolean>,
    advanceJob: MutableState<Job?>,
    pxPerDp: Float,
    angle: Animatable<Float, AnimationVector1D>,
    onHour: (Int) -> Unit,
    onMinute: (Int) -> Unit,
    reach: Animatable<Float, AnimationVector1D>,
    onHourCommitted: () -> Unit,
) {
    // 按下后持续跟随指针并 consume，直到抬起或不再有按下的指针。
    val down = awaitFirstDown()
    dragging.value = true
    // A new press during the 220 ms delay cancels the pending hour commit.
    advanceJob.value?.cancel()
    applyPointer(this, pxPerDp, mode, angle, coroutineScope, onHour, onMinute, reach, down.position)

    var raw = awaitPointerEvent()
    while (true) {
        // Only the first pointer change is followed; other fingers are ignored.
        val change = raw.changes.first()
        applyPointer(this, pxPerDp, mode, angle, coroutineScope, onHour, onMinute, reach, change.position)
        change.consume()
        // The loop ends on lift, or when no pointer in the event is still pressed.
        if (change.changedToUp() || raw.changes.none { it.pressed }) break
        raw = awaitPointerEvent()
    }
    dragging.value = false
    // 小时选定后稍作延迟再提交。
    if (mode == ClockMode.Hour) {
        // Kept in advanceJob so that the cancel on the next press can reach it.
        advanceJob.value = coroutineScope.launch {
            delay(220)
            onHourCommitted()
        }
    }
}

private fun applyPointer(
    scope: AwaitPointerEventScope,
    pxPerDp: Float,
    mode: ClockMode,
    angle: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    onHour: (Int) -> Unit,
    onMinute: (Int) -> Unit,
    reach: Animatable<Float, AnimationVector1D>,
    position: Offset,
) {
    val cx = scope.size.width / 2f
    val cy = scope.size.height / 2f
    val dx = position.x - cx
    val dy = position.y - cy
    // The distance is divided by pxPerDp, so the 90 dp inner threshold does not depend on screen
    // density. For example, 200 px at 2.5 px per dp is 80 dp, which is inside.
    val distanceDp = hypot(dx.toDouble(), dy.toDouble()).toFloat() / pxPerDp
    val toAngle = ClockTimeLogic.pointerAngle(dx, dy)

    if (mode == ClockMode.Hour) {
        val isInner = ClockTimeLogic.innerFromDistance(distanceDp, innerMax = 90f)
        val h = ClockTimeLogic.hourFromAngle(toAngle, isInner)

        // The target is the current value plus shortestDelta's result, so the angle moves on from
        // where it is instead of being reset to hourToAngle's raw value.
        val dest = angle.value + ClockTimeLogic.shortestDelta(angle.value, ClockTimeLogic.hourToAngle(h))
        // snapTo suspends, so it runs in a launched coroutine. onHour is called right away and
        // does not wait for it.
        coroutineScope.launch {
            angle.snapTo(dest)
            // 长度与角度一样直接快照：内圈 70，外圈 110。
            reach.snapTo(if (isInner) 70f else 110f)
        }
        onHour(h)
    } else {
        val m = ClockTimeLogic.minuteFromAngle(toAngle)
        val dest = angle.value + ClockTimeLogic.shortestDelta(angle.value, ClockTimeLogic.minuteToAngle(m))
        coroutineScope.launch {
            angle.snapTo(dest)
            // Minutes have no inner ring, so the reach is always 110.
            reach.snapTo(110f)
        }
        onMinute(m)
    }
}
