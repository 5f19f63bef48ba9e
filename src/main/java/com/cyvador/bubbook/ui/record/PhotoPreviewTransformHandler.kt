/*
 * Applies pinch and pan gestures to the preview's shared scale and offset state. For each gesture
 * event it cancels any running animation and derives the next scale from the current scale and
 * zoomChange. It then derives offsets from that new scale, the pan and the viewport size, and
 * finally writes all three states.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job

internal class PhotoPreviewTransformHandler(
    private val animJob: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val viewport: MutableState<IntSize>,
) {
    suspend fun PointerInputScope.invoke() {
        // With panZoomLock false, zoom and pan can both apply within one gesture; the centroid and
        // rotation arguments are ignored.
        detectTransformGestures(panZoomLock = false) { _, pan, zoomChange, _ ->
            // A pinch or pan takes over from any running animation.
            animJob.value?.cancel()
            // Scale is computed first because the offset calculation takes the new scale, not the
            // old one.
            val nextScale = PhotoPreviewTransform.scale(scale.floatValue, zoomChange)
            val (nextX, nextY) =
                PhotoPreviewTransform.offset(
                    nextScale,
                    offsetX.floatValue,
                    offsetY.floatValue,
                    pan.x,
                    pan.y,
                    viewport.value.width.toFloat(),
                    viewport.value.height.toFloat(),
                )
            // States are written only after both results are computed, so the offset calculation
            // reads the previous offsets.
            scale.floatValue = nextScale
            offsetX.floatValue = nextX
            offsetY.floatValue = nextY
        }
    }
}
