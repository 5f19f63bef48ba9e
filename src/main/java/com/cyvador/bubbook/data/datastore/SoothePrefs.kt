/*
 * Holds the saved soothing settings: track, timer, optional second track and both volumes.
 */
package com.cyvador.bubbook.data.datastore

data class SoothePrefs(
    val trackId: String,
    val timerMinutes: Int,
    /** 第二轨；null 表示单轨 */
    val mixTrackId: String? = null,
    val volume: Float = SOOTHE_PRIMARY_VOLUME_DEFAULT,
    /** 第二轨音量 */
    val mixVolume: Float = SOOTHE_MIX_VOLUME_DEFAULT,
)
