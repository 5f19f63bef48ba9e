/*
 * Downloads paid (non-free) fonts into a local "fonts" directory and reports which ones are
 * cached. download asks requestLink for a URL, expected size and SHA-256, then streams the font
 * into a .tmp file while hashing it. It checks size and hash, then atomically moves the file to
 * <storedValue>.ttf. clearDownloads deletes every cached and temporary file and calls
 * resetSelection. Both run on the IO dispatcher under one companion-wide Mutex, and each finished
 * change bumps the shared cacheChanges counter.
 */
package com.cyvador.bubbook.data.fonts

import android.content.Context
import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 管理远程字体的下载与本地缓存。 */
class FontDownloadRepository internal constructor(
    private val directory: File,
    private val requestLink: suspend (AppFontId) -> FontDownloadLink,
    private val resetSelection: suspend () -> Unit,
) {
    /**
     * Production wiring: files live under filesDir/fonts, links come from SupabaseBackend, and
     * clearing resets the stored font choice through AppearanceStore.
     */
    constructor(context: Context) : this(
        directory = File(context.applicationContext.filesDir, "fonts"),
        requestLink = { fontId -> SupabaseBackend.fontDownloadLink(fontId.storedValue, "cn") },
        resetSelection = { AppearanceStore.resetDownloadedFont(context.applicationContext) },
    )

    /** 返回已下载的本地字体文件；内置字体或尚未下载时返回 `null`。 */
    fun downloadedFile(id: AppFontId): File? {
        // Free fonts never come from this cache, so they always report no file.
        if (id.isFree) return null
        return fontFile(id).takeIf(File::isFile)
    }

    fun isDownloaded(id: AppFontId): Boolean = downloadedFile(id) != null

    /**
     * Counts only published .ttf files; leftover .tmp files are not included.
     */
    fun downloadedBytes(): Long =
        AppFontId.entries.sumOf { downloadedFile(it)?.length() ?: 0L }

    /** 删除全部远程字体缓存，并重置已下载字体的选择。 */
    suspend fun clearDownloads() = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                AppFontId.entries.filterNot(AppFontId::isFree).forEach { fontId ->
                    Files.deleteIfExists(fontFile(fontId).toPath())
                    // Also removes a partial download left behind, for example by a process killed
                    // mid-transfer.
                    Files.deleteIfExists(File(directory, "${fontId.storedValue}.tmp").toPath())
                }
                resetSelection()
            } finally {
                // Runs in finally, so observers re-check the cache even when a delete or
                // resetSelection throws partway through.
                changes.value += 1
            }
        }
    }

    /** 在独占锁内完成取证、下载、校验和原子发布；重复调用复用本地文件。 */
    suspend fun download(
        id: AppFontId,
        onProgress: (Float) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        require(!id.isFree) { "内置字体无需下载" }
        lock.withLock {
            // An already-published file is returned at once with full progress and no network
            // request.
            downloadedFile(id)?.let {
                onProgress(1f)
                return@withLock it
            }

            val link = requestLink(id)
            val url = try {
                URI(link.url)
            } catch (e: URISyntaxException) {
                throw IOException("字体下载信息无效", e)
            }
            // Rejects a link for another font, a non-HTTP(S) or host-less URL, a non-positive
            // size, or a hash that is not 64 hex characters, before anything is written.
            if (
                link.fontId != id.storedValue ||
                url.scheme !in setOf("https", "http") || url.host == null ||
                link.sizeBytes <= 0 || !link.sha256.matches(sha256Pattern)
            ) {
                throw IOException("字体下载信息无效")
            }

            Files.createDirectories(directory.toPath())
            val temporary = File(directory, "${id.storedValue}.tmp")
            val destination = fontFile(id)
            val connection = (url.toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
            }
            try {
                onProgress(0f)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("字体下载失败，请重试")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var transferred = 0L
                connection.inputStream.use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Checks for cancellation on every chunk, so a cancelled coroutine
                            // stops reading and the finally block deletes the partial file.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            transferred += read
                            // Aborts as soon as the stream passes the advertised size, so an
                            // oversized response cannot keep growing the temp file.
                            if (transferred > link.sizeBytes) throw FontIntegrityException()
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // Progress stays below 1: with sizeBytes 1000, 250 bytes reports 0.25,
                            // while the chunk that reaches 1000 reports nothing. 1f is sent only
                            // after the file is published.
                            if (transferred < link.sizeBytes) {
                                onProgress(transferred.toFloat() / link.sizeBytes)
                            }
                        }
                    }
                }
                // The 32 digest bytes become 64 lowercase hex characters, which are compared with
                // the expected hash ignoring case.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                if (transferred != link.sizeBytes || !actualHash.equals(link.sha256, ignoreCase = true)) {
                    throw FontIntegrityException()
                }
                currentCoroutineContext().ensureActive()
                // The temp file sits in the destination's directory, so readers see either the old
                // file or the complete new one.
                Files.move(
                    temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
                changes.value += 1
                onProgress(1f)
                destination
            } catch (e: FontIntegrityException) {
                // Rethrown unchanged so the generic IOException branch does not wrap it.
                throw e
            } catch (e: IOException) {
                throw IOException("无法下载字体，请重试", e)
            } finally {
                connection.disconnect()
                // After a successful move the temp file is already gone, so this only cleans up
                // after a failure.
                Files.deleteIfExists(temporary.toPath())
            }
        }
    }

    private fun fontFile(id: AppFontId): File = File(directory, "${id.storedValue}.ttf")

    companion object {
        // Lives in the companion, so every instance shares it.
        private val lock = Mutex()
        private val sha256Pattern = Regex("[a-fA-F0-9]{64}")
        // The value only signals that the cache changed. It is bumped after each successful
        // download and each clear.
        private val changes = MutableStateFlow(0)

        val cacheChanges: StateFlow<Int> = changes.asStateFlow()
    }
}
