/*
 * Defines the allowed soothing track ids, volume range, timer choices and mix presets, plus
 * parsers that check stored values against them. Parsers turn null into a default and throw on
 * unknown values, so the label, mix and deadline helpers only see valid input. Recordings are
 * recognised by pattern rather than by list.
 */
@file:JvmName("SoothePrefsKt")

package com.cyvador.bubbook.data.datastore

import com.cyvador.bubbook.R
import java.util.UUID

const val SOOTHE_RECORDING_TRACK_PREFIX = "rec_"

/**
 * Lowercase prefix followed by a UUID in canonical 8-4-4-4-12 hex form; the hex digits may be in
 * either case.
 */
private val SOOTHE_RECORDING_TRACK = Regex(
    "^${SOOTHE_RECORDING_TRACK_PREFIX}[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
)

/** 白噪音曲目 */
val SOOTHE_NOISE_TRACK_IDS = listOf(
    "white",
    "pink",
    "brown",
    "dryer",
    "womb",
    "shush",
    "rain",
    "waves",
)

/** 旋律曲目 */
val SOOTHE_MELODY_TRACK_IDS = listOf(
    "lullaby",
    "musicbox",
    "twinkle",
)

val SOOTHE_TRACK_IDS = SOOTHE_NOISE_TRACK_IDS + SOOTHE_MELODY_TRACK_IDS

const val SOOTHE_TRACK_DEFAULT = "white"

const val SOOTHE_VOLUME_MIN = 0.1f
const val SOOTHE_VOLUME_MAX = 1.0f

/** 主轨默认音量 */
const val SOOTHE_PRIMARY_VOLUME_DEFAULT = 0.85f

/** 第二轨默认音量 */
const val SOOTHE_MIX_VOLUME_DEFAULT = 0.65f

val SOOTHE_MIX_PRESETS = listOf(
    SootheMixPreset("rain_musicbox", "rain", "musicbox", 0.85f, 0.55f),
    SootheMixPreset("shush_dryer", "shush", "dryer", 0.85f, 0.6f),
    SootheMixPreset("womb_lullaby", "womb", "lullaby", 0.95f, 0.42f),
    SootheMixPreset("waves_twinkle", "waves", "twinkle", 0.85f, 0.52f),
    SootheMixPreset("dryer_brown", "dryer", "brown", 0.8f, 0.65f),
    SootheMixPreset("rain_shush", "rain", "shush", 0.75f, 0.75f),
)

/**
 * Null gives the default track. Anything that is neither built in nor a recording id throws
 * IllegalStateException.
 */
fun parseSootheTrackId(raw: String?): String {
    if (raw == null) return SOOTHE_TRACK_DEFAULT
    return when {
        raw in SOOTHE_TRACK_IDS -> raw
        SOOTHE_RECORDING_TRACK.matches(raw) -> raw
        else -> error("未知助眠曲目: $raw")
    }
}

/**
 * A mix equal to the primary becomes null, so a stored pair never plays one track twice.
 */
fun parseSootheMixTrackId(raw: String?, primaryTrackId: String): String? {
    if (raw == null) return null
    val mix = parseSootheTrackId(raw)
    if (sootheTrackIdsMatch(mix, primaryTrackId)) return null
    return mix
}

/**
 * Recording ids also match ignoring case, so two case spellings of one recording's UUID count as
 * equal. Built-in names must match exactly.
 */
fun sootheTrackIdsMatch(trackId: String, otherId: String): Boolean {
    if (trackId == otherId) return true
    return isSootheRecordingTrack(trackId) &&
        trackId.equals(otherId, ignoreCase = true)
}

/** 双轨时以 " + " 连接两个标题 */
fun formatSootheDisplayTitle(primaryTitle: String, mixTitle: String?): String =
    if (mixTitle == null) {
        primaryTitle
    } else {
        "$primaryTitle + $mixTitle"
    }

/**
 * NaN throws; otherwise values are clamped, so 1.3 becomes 1.0 and 0.05 becomes 0.1.
 */
fun clampSootheVolume(volume: Float): Float {
    require(!volume.isNaN()) { "助眠音量不能是 NaN" }
    return volume.coerceIn(SOOTHE_VOLUME_MIN, SOOTHE_VOLUME_MAX)
}

/** 本地录音曲目 id：rec_ 前缀加 UUID */
fun sootheRecordingTrackId(id: java.util.UUID): String = "$SOOTHE_RECORDING_TRACK_PREFIX$id"

fun isSootheRecordingTrack(id: String): Boolean = SOOTHE_RECORDING_TRACK.matches(id)

/**
 * Unknown ids throw from the parse call, and a built-in name such as white fails the check, before
 * the UUID is read from the rest.
 */
fun parseSootheRecordingId(trackId: String): java.util.UUID {
    parseSootheTrackId(trackId)
    check(isSootheRecordingTrack(trackId)) { "不是录音曲目: $trackId" }
    return java.util.UUID.fromString(trackId.removePrefix(SOOTHE_RECORDING_TRACK_PREFIX))
}

fun sootheTrackDisplayNameRes(id: String): Int = sootheTrackLabelId(id)

/**
 * Every recording shares one label resource.
 */
fun sootheTrackLabelId(id: String): Int =
    when (parseSootheTrackId(id)) {
        "white" -> R.string.soothe_white
        "pink" -> R.string.soothe_pink
        "brown" -> R.string.soothe_brown
        "dryer" -> R.string.soothe_dryer
        "womb" -> R.string.soothe_womb
        "shush" -> R.string.soothe_shush
        "rain" -> R.string.soothe_rain
        "waves" -> R.string.soothe_waves
        "lullaby" -> R.string.soothe_lullaby
        "musicbox" -> R.string.soothe_musicbox
        "twinkle" -> R.string.soothe_twinkle
        else -> {
            if (isSootheRecordingTrack(id)) {
                R.string.soothe_recording
            } else {
                error("未知助眠曲目: $id")
            }
        }
    }

/** 自动关闭倒计时（分钟）；0 表示不限时 */
val SOOTHE_TIMER_MINUTES = listOf(0, 30, 45, 60)

/**
 * Null means no timer; values outside the list throw.
 */
fun parseSootheTimerMinutes(raw: Int?): Int {
    if (raw == null) return 0
    check(raw in SOOTHE_TIMER_MINUTES) { "未知助眠定时: $raw" }
    return raw
}

/**
 * Covers exactly the values in SOOTHE_TIMER_MINUTES.
 */
fun sootheTimerChipLabelRes(minutes: Int): Int =
    when (minutes) {
        0 -> R.string.soothe_timer_always
        30 -> R.string.soothe_timer_30
        45 -> R.string.soothe_timer_45
        60 -> R.string.soothe_timer_60
        else -> error("未知助眠定时: $minutes")
    }

/**
 * Zero gives null, meaning no deadline; 30 minutes adds 1,800,000 ms, computed in Long.
 */
fun sootheDeadlineEpochMs(nowMs: Long, timerMinutes: Int): Long? {
    val minutes = parseSootheTimerMinutes(timerMinutes)
    if (minutes == 0) return null
    return nowMs + minutes * 60_000L
}
