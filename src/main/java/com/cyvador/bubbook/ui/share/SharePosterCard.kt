/*
 * Captures the poster layer as PNG bytes, writes them to a cache file off the main thread, and
 * starts a system share chooser for that file. Failures become a toast message through
 * parentError, and exporting is reset whether sharing started or failed.
 */
package com.cyvador.bubbook.ui.share

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 写入缓存 PNG 并通过系统分享发送。 */
internal suspend fun sharePosterCard(
    context: Context,
    posterLayer: GraphicsLayer,
    exportMode: MutableState<Boolean>,
    toastMessage: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    try {
        val bytes = capturePosterPngBytes(posterLayer, exportMode)
        val file = withContext(Dispatchers.IO) {
            writeShareCardCachePng(context, bytes)
        }
        val chooser = buildShareCardIntent(
            context = context,
            pngFile = file,
            title = context.getString(R.string.share_card_title),
        )
        // An exception from starting the chooser is also reported as a toast rather than rethrown.
        context.startActivity(chooser)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toastMessage.value = context.parentError(
            "Share",
            "分享手账卡片失败",
            e,
            R.string.share_send_failed,
        )
    } finally {
        exporting.value = false
    }
}
