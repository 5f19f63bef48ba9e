/*
 * Saves already-encoded PNG bytes into a document the user picked, and reports success or failure
 * through a shared toast state that the caller's UI observes.
 */
package com.cyvador.bubbook.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the PNG bytes to the chosen document on the IO dispatcher and reports the outcome as a toast.
internal suspend fun savePngDocument(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    toastMessage: MutableState<String?>
) {
    // The catch takes every Exception from the write, so a failed save ends with a failure message
    // set instead of throwing to the caller.
    try {
        withContext(Dispatchers.IO) {
            writeBytesToUri(context, uri, bytes)
        }
        toastMessage.value = context.getString(R.string.share_saved_toast)
    } catch (error: Exception) {
        toastMessage.value = context.parentError(
            "Share",
            "写入 PNG 文档失败",
            error,
            R.string.share_save_failed
        )
    }
}
