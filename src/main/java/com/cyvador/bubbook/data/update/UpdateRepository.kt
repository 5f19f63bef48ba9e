/*
 * Reads the release description (latest.json) from the update host and holds the small rules
 * around it: is it newer, how an update error reads, and the confirm dialog's text.
 */
package com.cyvador.bubbook.data.update

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.sync.failureText
import com.cyvador.bubbook.data.sync.isNetworkSyncError
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.Json

object UpdateRepository {
    private val json = Json { ignoreUnknownKeys = true }

    /** Blocking; callers run it on the IO dispatcher. Returns null when the host has no release. */
    fun fetchLatest(): LatestRelease? {
        val connection = URI.create(UpdateKeys.LATEST_JSON_URL).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        try {
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null
            check(code == HttpURLConnection.HTTP_OK) { "检查更新失败: HTTP $code" }
            val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val raw = json.decodeFromString(LatestRelease.serializer(), body)
            // The hash may be written in either case; downloads compare against lower-case hex.
            val release = raw.copy(sha256 = raw.sha256.trim().lowercase(Locale.ROOT))
            check(release.apkUrl == UpdateKeys.LATEST_APK_URL) { "apkUrl 非法" }
            check(release.pageUrl == UpdateKeys.INSTALL_PAGE_URL) { "pageUrl 非法" }
            check(release.sha256.isSha256Hex()) { "sha256 非法" }
            return release
        } finally {
            connection.disconnect()
        }
    }
}

fun LatestRelease?.isNewerRelease(currentVersionCode: Int): Boolean =
    this != null && versionCode > currentVersionCode

@JvmName("isNewerReleaseOf")
fun isNewerRelease(release: LatestRelease?, currentVersionCode: Int): Boolean =
    release.isNewerRelease(currentVersionCode)

fun Throwable.humanizeUpdateError(copy: UiCopy): String {
    val text = failureText(this)
    return when {
        this is DownloadInterrupted -> copy(R.string.update_error_interrupted)
        text.contains("校验失败") -> copy(R.string.update_error_checksum)
        isNetworkSyncError(text.lowercase(Locale.ROOT)) -> copy(R.string.update_error_network)
        text.contains("安装") -> copy(R.string.update_error_install)
        else -> copy(R.string.update_error_check)
    }
}

@JvmName("humanizeUpdateErrorOf")
fun humanizeUpdateError(e: Throwable, copy: UiCopy): String = e.humanizeUpdateError(copy)

/** The notes, shortened to a few lines with a "more" hint, for the update confirm dialog. */
fun updateConfirmMessage(notes: String, copy: UiCopy): String {
    val lines = notes.trim().lines().filter { it.isNotBlank() }
    if (lines.size <= 8) return lines.joinToString("\n")
    return lines.take(8).joinToString("\n") + "\n" + copy(R.string.update_notes_more)
}
