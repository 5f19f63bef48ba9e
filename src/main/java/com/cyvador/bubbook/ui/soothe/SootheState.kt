/*
 * Immutable snapshot of the soothe player. It holds a main track and an optional mix track, each
 * with a title, a local path and a volume, plus timer and playback flags.
 */
package com.cyvador.bubbook.ui.soothe

import com.cyvador.bubbook.data.datastore.formatSootheDisplayTitle
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack

data class SootheState(
    val trackId: String = "white",
    val timerMinutes: Int = 0,
    val playing: Boolean = false,
    val held: Boolean = false,
    val endsAtEpochMs: Long? = null,
    val trackTitle: String = "",
    val localPath: String? = null,
    val volume: Float = 0.85f,
    val mixTrackId: String? = null,
    val mixTrackTitle: String = "",
    val mixLocalPath: String? = null,
    val mixVolume: Float = 0.65f,
) {
    /**
     * The mix title is passed only while a mix track is set, so a leftover mixTrackTitle is
     * ignored.
     */
    val displayTitle: String
        get() = formatSootheDisplayTitle(
            trackTitle,
            mixTrackTitle.takeIf { mixTrackId != null },
        )

    /**
     * True when the mix slot holds a recording track whose local file path is still null.
     */
    internal val waitingForMixRecording: Boolean
        get() = mixTrackId != null && isSootheRecordingTrack(mixTrackId) && mixLocalPath == null
}
