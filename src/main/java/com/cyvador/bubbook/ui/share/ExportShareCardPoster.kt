/*
 * Captures the poster layer as PNG bytes and then saves them according to SDK level. From Android
 * Q it writes straight to the gallery and shows a toast. Older versions put the bytes in
 * pendingSaveBytes and open a create-document picker. Any exception other than cancellation becomes
 * a toast message, and
 * exporting is cleared on every path.
 */
package com.cyvador.bubbook.ui.share

import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 录制 [posterLayer] 并按 SDK 写入 PNG。 */
internal suspend fun exportShareCardPoster(
    context: Context,
    createPngDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    posterLayer: GraphicsLayer,
    exportMode: MutableState<Boolean>,
    toastMessage: MutableState<String?>,
    pendingSaveBytes: MutableState<ByteArray?>,
    exporting: MutableState<Boolean>,
) {
    try {
        val bytes = capturePosterPngBytes(posterLayer, exportMode)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            withContext(Dispatchers.IO) {
                saveShareCardToGalleryApi29(context, bytes)
            }
            toastMessage.value = context.getString(R.string.share_saved_toast)
        } else {
            // The bytes are stored before the launch, and on this path this function writes no
            // file itself.
            pendingSaveBytes.value = bytes
            // The millisecond timestamp gives each suggested file name a distinct default.
            createPngDocumentLauncher.launch("bubbook-${System.currentTimeMillis()}.png")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toastMessage.value = context.parentError(
            "Share",
            "保存手账卡片失败",
            e,
            R.string.share_save_failed,
        )
    } finally {
        exporting.value = false
    }
}
