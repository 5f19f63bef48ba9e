/*
 * Snaps the horizontal shift straight to the position for a parked start without animating, and
 * returns it to 0 when nothing is parked.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * 把横移直接吸到 [parked] 对应的位置（[parked] 为空时回到 0）。
 * 拖动中或动画进行中不动。
 */
internal suspend fun rhythmParkedSnap(
    shift: Animatable<Float, AnimationVector1D>,
    scroll: RhythmScroll,
    parked: Long?,
    dragX: MutableState<Float?>,
    pageWidth: MutableFloatState,
) {
    val width = pageWidth.floatValue
    // Skipped while a finger drag or a running animation owns shift, so this snap never overrides
    // either of them.
    if (dragX.value != null || shift.isRunning) return
    val max = rhythmMaxTranslation(width, scroll)
    shift.updateBounds(0f, max)
    val offset = if (parked == null) {
        0f
    } else {
        val snapStart = parked.coerceIn(scroll.minStartMillis, scroll.maxStartMillis)
        rhythmTranslationForStart(snapStart, width, scroll)
    }
    // The second clamp keeps the offset inside the bounds just set, whatever
    // rhythmTranslationForStart returns.
    shift.snapTo(offset.coerceIn(0f, max))
}
