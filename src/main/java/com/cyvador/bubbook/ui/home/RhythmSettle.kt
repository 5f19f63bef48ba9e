/*
 * Hands a released drag over to shift: it jumps shift to where the finger left off, flings it with
 * the release velocity within 0..max, and then records the window start where it came to rest.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.MutableState

/** 沿用户速度惯性滑行，停下时把窗口起点记入 [heldStart]（回到开头则清空）。 */
internal suspend fun rhythmSettle(
    width: Float,
    bounds: RhythmScroll,
    shift: Animatable<Float, AnimationVector1D>,
    from: Float,
    vx: Float,
    dragX: MutableState<Float?>,
    heldStart: MutableState<Long?>,
) {
    val max = rhythmMaxTranslation(width, bounds)
    shift.updateBounds(0f, max)
    shift.snapTo(from.coerceIn(0f, max))
    // Cleared only after shift already holds from, so code that reads dragX ?: shift.value sees no
    // jump.
    dragX.value = null
    if (vx != 0f) shift.animateDecay(vx, exponentialDecay())
    val start = rhythmWindowStart(shift.value, width, bounds)
    // Anything under one pixel counts as the start: resting at 0.4 stores null instead of a window
    // start.
    heldStart.value = if (shift.value < 1f) null else start
}
