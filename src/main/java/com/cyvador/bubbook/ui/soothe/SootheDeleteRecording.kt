/*
 * Marks a recording deleted through the repository's soft delete, on the caller's dispatcher,
 * without catching errors.
 */
package com.cyvador.bubbook.ui.soothe

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SootheDeleteRecording(repo: SootheRecordingRepository, toDelete: SootheRecordingEntity) {
    repo.softDelete(toDelete.id)
}

/*
 * Deletes a soothe recording and keeps the player consistent with the delete. If the recording is
 * playing as the main track or the mix track, it is either dropped from the mix or playback stops
 * and resets to the "white" track. The repository delete then runs on the IO dispatcher. Any
 * failure in these steps is caught and shown through sheetError.
 */
/** Removes a recording from trays/mixes and deletes it from the repository. */
internal suspend fun deleteSootheRecording(
    toDelete: SootheRecordingEntity,
    context: Context,
    pickingSecond: MutableState<Boolean>,
    repo: SootheRecordingRepository,
    sheetError: MutableState<String?>,
) {
    runCatching {
        val deletedTrackId = sootheRecordingTrackId(toDelete.id)
        val state = SoothePlayer.state.value
        // Checking both the main slot and the mix slot means a recording layered as the second
        // track also counts as playing.
        val wasPlaying = state.trackId == deletedTrackId || state.mixTrackId == deletedTrackId
        if (wasPlaying) {
            pickingSecond.value = false
            // When a mix is active, only the deleted track is removed and the other track keeps
            // playing.
            if (state.mixTrackId != null) {
                SoothePlayer.removeTrack(deletedTrackId)
            } else {
                // Last track removed: stop and fall back to the default track.
                SoothePlayer.stop()
                SoothePlayer.setSingleTrack("white")
            }
        }
        // The player is updated first, so the repository row is deleted only after playback has
        // stopped referring to it.
        withContext(Dispatchers.IO) {
            SootheDeleteRecording(repo, toDelete)
        }
    }.onFailure { error ->
        sheetError.value = context.parentError("Soothe", "删除录音失败", error, R.string.common_delete_failed)
    }
}
