/*
 * Holds a two-track mix preset, with a separate volume for each track.
 */
package com.cyvador.bubbook.data.datastore

/** 混音预设（双轨同时播放） */
data class SootheMixPreset(
    val id: String,
    val primaryTrackId: String,
    val secondaryTrackId: String,
    val primaryVolume: Float,
    val secondaryVolume: Float,
) {
    /**
     * True for either order, so rain+musicbox and musicbox+rain both match.
     */
    fun matches(trackId: String, mixTrackId: String?): Boolean =
        (trackId == primaryTrackId && mixTrackId == secondaryTrackId) ||
            (trackId == secondaryTrackId && mixTrackId == primaryTrackId)
}
