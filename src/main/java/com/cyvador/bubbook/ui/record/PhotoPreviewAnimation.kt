/*
 * Runs one animated transition of a photo preview, with the float states as the source of truth:
 * it seeds three animatables from them, runs the animations together, and copies every frame back.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import com.cyvador.bubbook.ui.theme.AppMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles the preview zoom and recenters it, animating scale and both offsets
 * in parallel while mirroring each animated value back into its state.
 */
suspend fun animatePhotoPreview(
    reducedMotion: Boolean,
    scaleAnim: Animatable<Float, AnimationVector1D>,
    offsetXAnim: Animatable<Float, AnimationVector1D>,
    offsetYAnim: Animatable<Float, AnimationVector1D>,
    scaleState: MutableFloatState,
    offsetXState: MutableFloatState,
    offsetYState: MutableFloatState,
) {
    // One spec shared by all three animations, so scale and offsets follow the same timing.
    val motionSpec = AppMotion.spec(reducedMotion, AppMotion.spatialDefault<Float>())

    val toScale = PhotoPreviewTransform.toggleScale(scaleState.floatValue)
    // Snapping first aligns each animatable with its state, which may have changed elsewhere;
    // otherwise the animation could start from a stale value and jump.
    scaleAnim.snapTo(scaleState.floatValue)
    offsetXAnim.snapTo(offsetXState.floatValue)
    offsetYAnim.snapTo(offsetYState.floatValue)

    // coroutineScope returns only after all three launched animations finish, and cancelling the
    // caller cancels them all.
    coroutineScope {
        launch {
            scaleAnim.animateTo(
                targetValue = toScale,
                animationSpec = motionSpec,
                block = { scaleState.floatValue = value },
            )
        }
        launch {
            offsetXAnim.animateTo(
                targetValue = 0f,
                animationSpec = motionSpec,
                block = { offsetXState.floatValue = value },
            )
        }
        launch {
            offsetYAnim.animateTo(
                targetValue = 0f,
                animationSpec = motionSpec,
                block = { offsetYState.floatValue = value },
            )
        }
    }
}
