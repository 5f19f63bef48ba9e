/*
 * Serializable download record for one font: its URL, expected SHA-256 hash, byte size and expiry.
 */
package com.cyvador.bubbook.data.fonts

import kotlinx.serialization.Serializable

@Serializable
data class FontDownloadLink(
    val fontId: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val expiresAt: Long,
)
