/*
 * Brings a gallery photo into the share card as its background, decoding it off the main thread
 * and updating the observed card state only after decoding succeeds.
 */
package com.cyvador.bubbook.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads and crops the picked photo on the IO dispatcher, then puts it into the card state.
internal suspend fun loadSharePhoto(
    context: Context,
    uri: Uri,
    state: MutableState<ShareCardState>,
    toastMessage: MutableState<String?>
) {
    try {
        val bitmap = withContext(Dispatchers.IO) {
            loadAndCropSharePhoto(context, uri)
        }
        // copy keeps every other card field and replaces only the background; on failure the state
        // is left unchanged and only the toast is set.
        state.value = state.value.copy(photo = bitmap.asImageBitmap())
    } catch (error: Exception) {
        toastMessage.value = context.parentError(
            "Share",
            "读取相册照片失败",
            error,
            R.string.share_photo_failed
        )
    }
}
