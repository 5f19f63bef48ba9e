/*
 * Renames a stored recording off the main thread. Any failure is reported through sheetError with
 * the generic save-failed message.
 */
package com.cyvador.bubbook.ui.soothe

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SootheRenameRecording(
    context: Context,
    repo: SootheRecordingRepository,
    toRename: SootheRecordingEntity,
    trimmed: String,
    sheetError: MutableState<String?>,
) {
    try {
        // The name is passed exactly as given. On success sheetError is left untouched, so an
        // earlier message stays until something else clears it.
        withContext(Dispatchers.IO) { repo.rename(toRename.id, trimmed) }
    } catch (e: Throwable) {
        sheetError.value = context.parentError("Soothe", "保存录音失败", e, R.string.common_save_failed)
    }
}
