package com.cyvador.bubbook.ui.soothe

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.parseSootheTrackId

/**
 * Maps a soothe track id to its audio file in res/raw.
 */
fun sootheRawRes(trackId: String): Int =
  when (parseSootheTrackId(trackId)) {
    "brown" -> R.raw.soothe_brown
    "rain" -> R.raw.soothe_rain
    "waves" -> R.raw.soothe_waves
    "white" -> R.raw.soothe_white
    "pink" -> R.raw.soothe_pink
    "dryer" -> R.raw.soothe_dryer
    "shush" -> R.raw.soothe_shush
    "womb" -> R.raw.soothe_womb
    "lullaby" -> R.raw.soothe_lullaby
    "musicbox" -> R.raw.soothe_musicbox
    "twinkle" -> R.raw.soothe_twinkle
    else -> error("未知助眠曲目: $trackId")
  }

/** The home bar is shown while playing or while held. */
fun sootheHomeBarVisible(playing: Boolean, held: Boolean): Boolean = playing || held

/** Status text for the home bar. */
@StringRes
fun sootheHomeBarStatusTextRes(playing: Boolean): Int =
  if (playing) R.string.soothe_playing else R.string.soothe_paused
