/*
 * Turns taps on the photo preview into either a dismissal or an animated zoom change. Each tap
 * first checks whether it landed on the photo, using the shared position, layout size, intrinsic
 * size, scale and offset states. The job of any animation it launches is stored in animJob.
 * PhotoPreviewTransformHandler reads the same animJob and cancels that job when a pinch or pan
 * begins.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every state object is held by reference, so reads during a tap see the latest layout and
 * transform written elsewhere.
 */
internal class PhotoPreviewTapHandler(
    private val previewScope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val imagePos: MutableState<Offset>,
    private val imageLayout: MutableState<IntSize>,
    private val imageIntrinsic: MutableState<Size>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val animJob: MutableState<Job?>,
    private val reducedMotion: Boolean,
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
    private val offsetXAnim: Animatable<Float, AnimationVector1D>,
    private val offsetYAnim: Animatable<Float, AnimationVector1D>,
) {
    suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is supplied, detectTapGestures reports onTap only after the
        // double-tap window has passed without a second tap, so a double tap never also fires
        // onTap.
        detectTapGestures(
            // A double tap on the photo replaces any running animation with a new one;
            // a double tap beside it closes the preview.
            onDoubleTap = { tapPos ->
                val onPhoto =
                    hitsPhoto(
                        imagePos,
                        imageLayout,
                        imageIntrinsic,
                        scale,
                        offsetX,
                        offsetY,
                        tapPos,
                    )
                if (onPhoto) {
                    // Cancelling first keeps two animations from writing scale and offsets at the
                    // same time; when no job is stored, the safe call does nothing.
                    animJob.value?.cancel()
                    // The PhotoPreviewAnimation instance is the coroutine body, and it is given
                    // the same scale and offset states this handler reads.
                    animJob.value =
                        previewScope.launch(
                            block = {
                                animatePhotoPreview(
                                    reducedMotion,
                                    scaleAnim,
                                    offsetXAnim,
                                    offsetYAnim,
                                    scale,
                                    offsetX,
                                    offsetY,
                                )
                            },
                        )
                } else {
                    // A double tap off the photo dismisses at any scale.
                    onDismiss()
                }
            },
            onTap = { tapPos ->
                val onPhoto =
                    hitsPhoto(
                        imagePos,
                        imageLayout,
                        imageIntrinsic,
                        scale,
                        offsetX,
                        offsetY,
                        tapPos,
                    )
                if (PhotoPreviewTransform.shouldDismissOnTap(onPhoto, scale.floatValue)) {
                    // Unlike a double tap, a single tap's dismissal depends on both the hit result
                    // and the current scale, as decided by shouldDismissOnTap.
                    onDismiss()
                }
            },
        )
    }
}
