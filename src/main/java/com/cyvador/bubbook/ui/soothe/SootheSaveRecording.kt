/*
 * Stores a captured recording through the repository, then clears the capture state and plays the
 * saved track on its own. The caller's state holders are written only after the repository call
 * returns. A failure there leaves the draft, captured file and phase unchanged and only fills
 * sheetError.
 */
package com.cyvador.bubbook.ui.soothe

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SootheSaveRecording(
    file: SootheRecordedFile,
    pendingFile: Array<File?>,
    context: Context,
    repo: SootheRecordingRepository,
    currentBaby: UUID?,
    nameDraft: MutableState<String>,
    captured: MutableState<SootheRecordedFile?>,
    pickingSecond: MutableState<Boolean>,
    phase: MutableState<SootheSheetPhase>,
    sheetError: MutableState<String?>,
) {
    try {
        // Runs the repository write on the IO dispatcher. The returned entity supplies the id,
        // path and name used for playback.
        val saved = withContext(Dispatchers.IO) {
            repo.addFromFile(currentBaby, file.file, file.durationMs, nameDraft.value)
        }
        // 保存成功后删除原始录音文件
        file.file.delete()
        // Empties the shared pending slot so the deleted file is not picked up again.
        pendingFile[0] = null
        captured.value = null
        SoothePlayer.setSingleTrack(sootheRecordingTrackId(saved.id), saved.localPath, saved.name)
        SoothePlayer.play()
        pickingSecond.value = false
        phase.value = SootheSheetPhase.Pick
        sheetError.value = null
    } catch (e: Throwable) {
        // Any Throwable lands here, including cancellation, and is turned into a user-facing
        // message.
        sheetError.value = context.parentError("Soothe", "保存录音失败", e, R.string.common_save_failed)
    }
}
