/*
 * A process-wide logger sends every entry to logcat and, once `init` has run, appends the same
 * redacted text to `app.log` under the app's files directory, keeping one older file as a backup.
 * Before `init`, or after `resetForTest`, entries reach logcat only, and `readConcatenated`
 * throws. Writing, flushing, rotating and reading all hold `lock`, so a rotation can never run in
 * the middle of an entry. Rotation closes the writer, replaces the backup with the current file
 * and opens a new append writer on an empty `app.log`.
 */
package com.cyvador.bubbook.data.diagnostics

import android.content.Context
import android.util.Log
import com.cyvador.bubbook.data.redactSecrets
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 本地文件日志：单例 UTF-8 按行。app.log 超过 256 KB 时重命名为 app.log.1（覆盖）并新建 app.log。
 *
 * - 每条都同步打 logcat。
 * - throwable 展开为堆栈后脱敏，附在消息行之后。
 * - 所有文件写入经 [redactSecrets]。
 * - 所有方法线程安全：同一把 [lock] 串行化；logcat 调用在锁外。
 */
object AppLog {

    /**
     * This is 262,144 bytes. The size is checked only after a whole entry is written, so the file
     * can go past the limit by the last entry before it rotates.
     */
    private const val MAX_FILE_BYTES = 256 * 1024

    private val TIMESTAMP: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

    private val lock = Any()

    /**
     * These three are set only by `init`; reading them before that throws, which is why
     * `readConcatenated` checks `initialized` first.
     */
    private lateinit var logsDir: File
    private lateinit var currentFile: File
    private lateinit var backupFile: File
    /**
     * This is null after `resetForTest`; `write` then returns without touching any file.
     */
    private var writer: BufferedWriter? = null
    private var initialized = false

    // ---- 初始化 ----

    fun init(context: Context) {
        synchronized(lock) {
            // Later calls do nothing, so the directory comes from the first context passed.
            if (initialized) return
            logsDir = File(context.applicationContext.filesDir, "logs")
            if (!logsDir.exists()) {
                // If the directory cannot be made, this throws out of `init` and `initialized`
                // stays false.
                check(logsDir.mkdirs()) { "无法创建日志目录" }
            }
            currentFile = File(logsDir, "app.log")
            backupFile = File(logsDir, "app.log.1")
            // The writer opens in append mode, so a new process adds to the log left by the last
            // run.
            openWriterLocked()
            // 启动时已超限则先滚动一次。
            if (currentFile.length() >= MAX_FILE_BYTES) {
                rotateLocked()
            }
            initialized = true
        }
    }

    /**
     * Only the writer and flag are reset; the files stay, and the next `init` appends to them.
     */
    internal fun resetForTest() {
        synchronized(lock) {
            writer?.close()
            writer = null
            initialized = false
        }
    }

    // ---- 公共 API ----

    fun i(tag: String, msg: String, throwable: Throwable? = null) =
        write("I", tag, msg, throwable, Log::i)

    fun w(tag: String, msg: String, throwable: Throwable? = null) =
        write("W", tag, msg, throwable, Log::w)

    fun e(tag: String, msg: String, throwable: Throwable? = null) =
        write("E", tag, msg, throwable, Log::e)

    fun flush() {
        synchronized(lock) {
            writer?.flush()
        }
    }

    /** 返回 app.log.1 与 app.log 拼接后的全文（旧在前）。 */
    fun readConcatenated(): String = synchronized(lock) {
        check(initialized) { "AppLog 未初始化" }
        writer?.flush()
        val old = if (backupFile.exists()) backupFile.readText() else ""
        val current = if (currentFile.exists()) currentFile.readText() else ""
        old + current
    }

    // ---- 写入核心 ----

    private fun write(
        level: String,
        tag: String,
        msg: String,
        throwable: Throwable?,
        logcat: (String, String) -> Int,
    ) {
        // 所有脱敏在锁外完成，日志本身也不能泄密。
        val safeMsg = redactSecrets(msg)
        // `stackTraceToString` includes causes and suppressed exceptions, so all of them are
        // redacted too.
        val safeThrow = throwable?.stackTraceToString()?.let(::redactSecrets)

        // logcat 保留（仅脱敏后）。
        logcat(tag, if (safeThrow != null) "$safeMsg\n$safeThrow" else safeMsg)

        synchronized(lock) {
            if (!initialized) return
            val w = writer ?: return
            try {
                w.write("${TIMESTAMP.format(Instant.now())} $level $tag $safeMsg")
                w.newLine()
                if (safeThrow != null) {
                    for (line in safeThrow.lineSequence()) {
                        w.write(line)
                        w.newLine()
                    }
                }
                // Flushing each entry makes `length()` count the bytes just written; e.g. a file
                // at 262,100 bytes plus an 80-byte entry reaches 262,180 and rotates.
                w.flush()
                if (currentFile.length() >= MAX_FILE_BYTES) {
                    rotateLocked()
                }
            } catch (e: IOException) {
                // 写盘失败只打 logcat，不向上抛。
                Log.e("AppLog", "日志写盘失败", e)
            }
        }
    }

    // ---- 文件管理 ----

    private fun openWriterLocked() {
        val out = FileOutputStream(currentFile, true)
        writer = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8))
    }

    private fun rotateLocked() {
        writer?.flush()
        writer?.close()
        writer = null
        // What `renameTo` does onto a file that already exists depends on the platform, so the old
        // backup is deleted first.
        if (backupFile.exists()) {
            if (!backupFile.delete()) throw IOException("无法删除旧日志")
        }
        if (currentFile.exists()) {
            if (!currentFile.renameTo(backupFile)) throw IOException("无法滚动日志文件")
        }
        openWriterLocked()
    }
}
