/*
 * Compose dispose result that cancels the recorder and deletes the pending recording file.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

/** Cancels the recorder and deletes any pending recording file. */
internal class PendingRecordingDisposer(
    private val recorder: SootheRecorder,
    private val pendingFile: Array<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        // The one-slot array is shared with the caller, and clearing it makes a repeat dispose
        // skip the delete.
        pendingFile[0]?.delete()
        pendingFile[0] = null
    }
}
