/*
 * Holds details of the newest app release, decodable with kotlinx.serialization.
 */
package com.cyvador.bubbook.data.update

import kotlinx.serialization.Serializable

/**
 * Only notes is optional when decoding; every other field must be present.
 */
@Serializable
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val pageUrl: String,
    val notes: String = "",
    val sha256: String,
)
