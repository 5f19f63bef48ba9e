/*
 * Builds the body of an avatar crop dialog inside a column: a title and hint, a square dark
 * viewport, a small preview of the final avatar, and Cancel and Done actions. The viewport shows
 * an error message, a spinner, or an interactive crop view, depending on the load state. Pan and
 * zoom live in state holders supplied by the caller. Gestures route new values through applyClamp
 * into userScale, offsetX and offsetY, and the crop view and the preview both read those same
 * holders when they recompose. Done sets exporting and launches exportCroppedAvatar in the given
 * scope, and while exporting is true both actions are disabled.
 */
package com.cyvador.bubbook.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.AppRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries the dialog's inputs and shared state holders. bitmap, cropDiameter and baseCover are
 * plain values fixed for this instance, while bitmapState, userScale, the offsets, loadError and
 * exporting are mutable holders shared with the caller.
 */
internal class AvatarCropDialogContent(
    private val palette: AppPalette,
    private val bitmap: Bitmap?,
    private val cropDiameter: Float,
    private val viewportPx: androidx.compose.runtime.MutableFloatState,
    private val baseCover: Float,
    private val loadError: MutableState<String?>,
    private val userScale: androidx.compose.runtime.MutableFloatState,
    private val offsetX: androidx.compose.runtime.MutableFloatState,
    private val offsetY: androidx.compose.runtime.MutableFloatState,
    private val bitmapState: MutableState<Bitmap?>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onConfirm: (Uri) -> Unit,
    private val exporting: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.copy_adjust_photo),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.copy_drag_or_pinch_what_s_inside_the_circle_i),
            color = palette.ink2,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(14.dp))
        val viewportModifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(Color(0xFF1A1A1A))
        Box(
            // The viewport size is the shorter side of the measured box.
            modifier = viewportModifier.onSizeChanged {
                // This write runs on every resize. This class itself takes cropDiameter and
                // baseCover as constructor values and never reads viewportPx back.
                viewportPx.floatValue = minOf(it.width, it.height).toFloat()
            },
            contentAlignment = Alignment.Center,
        ) {
            val err = loadError.value
            // Branch order matters here: an error message wins even when a bitmap is present, and
            // the spinner only covers the case of no error and no bitmap yet.
            when {
                err != null -> Text(text = err, color = Color.White, fontSize = 14.sp)
                // Once a bitmap exists, each gesture proposes a new transform, with zoom
                // multiplying and pan adding. For example, scale 1.5 with zoom 1.2 proposes 1.8,
                // and offsetX 10 with pan.x -4 proposes 6. These proposals go to applyClamp
                // together with the holders it receives.
                bitmap == null -> CircularProgressIndicator(color = palette.accent)
                else -> CropViewport(
                    bitmap = bitmap,
                    baseCover = baseCover,
                    userScale = userScale.floatValue,
                    offsetX = offsetX.floatValue,
                    offsetY = offsetY.floatValue,
                    onTransform = { zoom, pan ->
                        applyClamp(
                            cropDiameter, baseCover, bitmapState, userScale, offsetX, offsetY,
                            userScale.floatValue * zoom,
                            offsetX.floatValue + pan.x,
                            offsetY.floatValue + pan.y,
                        )
                    },
                )
            }
        }
        // The preview appears under the same bitmap and positive-diameter conditions that enable
        // Done, so it is only shown when an export could actually run.
        if (bitmap != null && cropDiameter > 0f) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The preview gets the same base cover, scale, offsets and crop diameter that are
                // later passed to exportCroppedAvatar, only drawn at 56dp.
                FinalAvatarPreview(
                    bitmap = bitmap,
                    baseCover = baseCover,
                    userScale = userScale.floatValue,
                    offsetX = offsetX.floatValue,
                    offsetY = offsetY.floatValue,
                    cropDiameter = cropDiameter,
                    modifier = Modifier.size(56.dp),
                )
                Text(
                    text = stringResource(R.string.copy_final_preview),
                    color = palette.ink2,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // Cancel is disabled while exporting, so onDismiss cannot fire during an export
            // started by Done.
            Text(
                text = stringResource(R.string.clock_cancel),
                modifier = Modifier
                    .appClickable(enabled = !exporting.value, 0.94f, onClick = onDismiss)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = palette.ink2,
                fontWeight = FontWeight.SemiBold,
            )
            // The label switches to the working string while exporting. The action needs a bitmap,
            // no export in progress, and a crop diameter above zero.
            Text(
                text = stringResource(if (exporting.value) R.string.copy_working else R.string.copy_done),
                modifier = Modifier
                    .appClickable(
                        enabled = bitmap != null && !exporting.value &&
                            cropDiameter > 0,
                        0.94f,
                        onClick = {
                            bitmap?.let { bmp ->
                                exporting.value = true
                                // exporting is set before the coroutine is launched, so the next
                                // recomposition disables both actions and blocks repeated taps.
                                // The scale and offsets are read inside the coroutine, not at the
                                // moment of the tap.
                                scope.launch {
                                    // The export receives the loadError and exporting holders
                                    // themselves rather than their values, along with onConfirm
                                    // for the resulting Uri.
                                    confirmAvatarCrop(
                                        onConfirm = onConfirm,
                                        context = context,
                                        source = bmp,
                                        baseCover = baseCover,
                                        cropDiameter = cropDiameter,
                                        userScale = userScale,
                                        offsetX = offsetX,
                                        offsetY = offsetY,
                                        loadError = loadError,
                                        exporting = exporting,
                                    )
                                }
                            }
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = palette.accent,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
