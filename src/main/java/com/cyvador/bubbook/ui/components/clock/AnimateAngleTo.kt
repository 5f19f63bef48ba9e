/*
 * Animates the clock hand angle to a destination with the shared spatial motion spec, suspending
 * until it ends or is interrupted.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.cyvador.bubbook.ui.theme.AppMotion

internal suspend fun animateAngleTo(angle: Animatable<Float, AnimationVector1D>, dest: Float) {
    // 始终 animateTo，保证从当前真实值接管动画。
    angle.animateTo(dest, AppMotion.spatialDefault())
}
