/*
 * Runs the crop export on the IO dispatcher using the dialog's current zoom and pan, then passes
 * the resulting Uri to onConfirm; if any exception is thrown, it stores a localized error message
 * in loadError and clears the exporting flag so the dialog can be used again.
 */
package com.cyvador.bubbook.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmAvatarCrop(
    context: Context,
    source: Bitmap,
    baseCover: Float,
    cropDiameter: Float,
    userScale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    loadError: MutableState<String?>,
    exporting: MutableState<Boolean>,
    onConfirm: (Uri) -> Unit,
) {
    try {
        // The state values are read when the export block starts, so gestures made after that
        // point do not change this export.
        val uri = withContext(Dispatchers.IO) {
            exportCroppedAvatar(
                context = context,
                source = source,
                baseCover = baseCover,
                userScale = userScale.floatValue,
                offsetX = offsetX.floatValue,
                offsetY = offsetY.floatValue,
                cropDiameter = cropDiameter,
            )
        }
        onConfirm(uri)
    } catch (e: Exception) {
        loadError.value = context.parentError("Baby", "裁剪头像失败", e, R.string.copy_couldn_t_crop)
        // The exporting flag is reset only on failure; after a successful export, onConfirm's
        // caller decides what happens to it.
        exporting.value = false
    }
}
