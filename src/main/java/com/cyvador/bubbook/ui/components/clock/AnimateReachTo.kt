/*
 * Animates the clock hand length to a target with the shared spatial motion spec, suspending until
 * it ends or is interrupted.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.cyvador.bubbook.ui.theme.AppMotion

internal suspend fun animateReachTo(reach: Animatable<Float, AnimationVector1D>, r: Float) {
    // 与 animateAngleTo 对称：长度用同一动画规格。
    reach.animateTo(r, AppMotion.spatialDefault())
}
