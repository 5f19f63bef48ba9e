/*
 * Downloads a release package into a temporary file, resuming from that file's length with an HTTP
 * Range request, then checks its SHA-256 against the release and atomically moves it to the
 * destination. Each loop pass opens one connection. Failures wrapped as DownloadInterrupted are
 * retried with a growing delay, while any other exception propagates. A 416 reply to a resumed
 * request leads to a hash check of the partial file, which is deleted once on mismatch so the
 * download restarts from zero. Cancelling the coroutine disconnects the open connection.
 */
package com.cyvador.bubbook.data.update

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

/**
 * Matches a value such as "bytes 100-999/1000"; when the total is "*", group 3 is not numeric and
 * the total becomes null.
 */
private val contentRange = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)")

suspend fun downloadUpdate(
    release: LatestRelease,
    dest: File,
    tmp: File,
    onProgress: (Int?) -> Unit,
) {
    // Kept across attempts so the reported percent never goes backwards after a retry.
    var reportedPercent: Int? = null
    // After three retries the next interruption is rethrown, so at most four connections end in
    // interruption.
    var attempts = 0
    // Lets the 416 branch discard the partial file only once; a second 416 falls to the status
    // check and fails with HTTP 416.
    var discardedCorruptPartial = false

    while (true) {
        coroutineContext.ensureActive()
        // The temporary file's length is the resume offset; a missing file gives 0.
        var downloadedLength = tmp.length()
        val requestedOffset = downloadedLength
        val connection = URI.create(release.apkUrl).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.useCaches = false
        // Asks for uncompressed bytes so that offsets and Content-Length count the raw package
        // bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (downloadedLength > 0L)
            connection.setRequestProperty("Range", "bytes=$downloadedLength-")
        // Disconnecting on job completion unblocks a read stuck in the network; the handle is
        // disposed in finally.
        val cancellation = coroutineContext.job.invokeOnCompletion { connection.disconnect() }
        try {
            val code = try {
                connection.responseCode
            } catch (error: IOException) {
                if (isTransientHeaderDisconnect(error, downloadedLength)) throw DownloadInterrupted(error)
                throw error
            }
            // The server says the requested range starts past the end, so the stored bytes may
            // already be the whole package.
            if (code == 416 && requestedOffset > 0L &&
                !discardedCorruptPartial
            ) {
                // Nothing left to fetch: the partial file may already be the complete package.
                val existingPartialSha = tmp.inputStream().use(::sha256Hex)
                // A matching hash skips the transfer and falls through to the final verification
                // and move.
                if (existingPartialSha != release.sha256) {
                    check(tmp.delete()) { "无法清除失效的下载进度" }
                    discardedCorruptPartial = true
                    continue
                }
            } else {
                check(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    "下载失败: HTTP $code"
                }
                checkServedVersion(connection.getHeaderField("X-BubBook-Version"), release.versionCode)
                val resumed = code == HttpURLConnection.HTTP_PARTIAL
                // A 200 reply carries the whole file, so counting restarts and the file is opened
                // without append, overwriting it.
                if (!resumed) downloadedLength = 0L
                val contentRangeHeader = if (resumed) connection.getHeaderField("Content-Range") else null
                val totalLength = (if (contentRangeHeader != null) {
                    val match = contentRange.matchEntire(contentRangeHeader)
                        ?: error("安装包下载范围无效")
                    val values = match.groupValues
                    val start = values[1].toLong()
                    val end = values[2].toLong()
                    val total = values[3].toLongOrNull()
                    // With 1000 bytes stored, "bytes 1000-1999/2000" passes, while "bytes
                    // 0-1999/2000" fails because the server ignored the offset.
                    check(start == downloadedLength && end >= downloadedLength && total?.let { end < it } != false) {
                        "安装包下载范围与本机进度不一致"
                    }
                    total
                } else {
                    null
                }) ?: connection.contentLengthLong.takeIf { it >= 0L }?.plus(downloadedLength)
                val stream = try {
                    connection.inputStream
                } catch (error: IOException) {
                    throw DownloadInterrupted(error)
                }
                stream.use { input ->
                    FileOutputStream(tmp, resumed).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = try {
                                input.read(buffer)
                            } catch (error: IOException) {
                                throw DownloadInterrupted(error)
                            }
                            // A stream that ends short of the known total counts as an
                            // interruption and is retried from the new file length.
                            if (read < 0) {
                                if (totalLength != null && downloadedLength < totalLength) {
                                    throw DownloadInterrupted(
                                        EOFException("安装包未读完：${downloadedLength} / ${totalLength} 字节"),
                                    )
                                }
                                break
                            }
                            if (read == 0) continue
                            output.write(buffer, 0, read)
                            downloadedLength += read
                            if (totalLength != null && totalLength > 0L) {
                                // For example, 1500 of 2000 bytes gives 75; the cap at 99 keeps
                                // this loop from ever reporting 100.
                                val percent = (downloadedLength * 100 / totalLength).toInt().coerceIn(0, 99)
                                reportedPercent = maxOf(reportedPercent ?: 0, percent)
                            }
                            // Called on every non-empty read, with null while the total length is
                            // unknown.
                            onProgress(reportedPercent)
                        }
                    }
                }
            }
            coroutineContext.ensureActive()
            val actualSha = tmp.inputStream().use(::sha256Hex)
            // The message lambda runs only on mismatch; it deletes the file first so a later call
            // starts fresh.
            check(actualSha == release.sha256) {
                check(tmp.delete()) { "无法清除校验失败的安装包" }
                "安装包校验失败"
            }
            coroutineContext.ensureActive()
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            return
        } catch (error: DownloadInterrupted) {
            // Cancellation takes precedence over retrying.
            coroutineContext.ensureActive()
            if (attempts == 3) throw error
            attempts += 1
            // Waits 250, 500, then 750 ms before the next attempt.
            delay(attempts * 250L)
        } finally {
            cancellation.dispose()
            // Runs on every exit, including the continue after a discarded partial file.
            connection.disconnect()
        }
    }
}

/**
 * Unknown hosts and refused connections are never retried; once bytes are stored any other header
 * failure is retried, and before that only EOF, timeouts and socket errors are.
 */
private fun isTransientHeaderDisconnect(error: IOException, downloadedLength: Long): Boolean =
    error !is UnknownHostException && error !is ConnectException &&
        (downloadedLength > 0L ||
            error is EOFException ||
            error is SocketTimeoutException ||
            error is SocketException)
