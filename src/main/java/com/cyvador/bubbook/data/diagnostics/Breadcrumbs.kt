/*
 * Keeps recent breadcrumbs in an in-memory deque guarded by one lock, and rewrites a JSON-lines
 * file after every change. init must run first: it restores any surviving lines, trims them to the
 * limit, rewrites the file and sets the flag that record and snapshotJson check. persistLocked
 * relies on its caller already holding the lock.
 */
package com.cyvador.bubbook.data.diagnostics

import android.content.Context
import android.util.Log
import com.cyvador.bubbook.data.redactSecrets
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.ArrayDeque
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * 面包屑:关键用户动作的弱日志,记录在最近 [LIMIT] 条环形缓冲内,
 * 每次变更即刻落盘,进程被杀后仍能读回。
 */
object Breadcrumbs {
    /** 环形缓冲上限。 */
    private const val LIMIT = 50

    private val json = Json { encodeDefaults = true }
    private val lock = Any()
    /**
     * Capacity LIMIT + 1 covers the moment after an append and before the oldest entry is trimmed.
     */
    private val deque = ArrayDeque<Breadcrumb>(LIMIT + 1)
    private lateinit var file: File
    private var initialized = false

    /** 仅为测试重置内存状态。 */
    internal fun resetForTest() {
        synchronized(lock) {
            deque.clear()
            initialized = false
        }
    }

    /**
     * 初始化面包屑存储。读取并恢复尚存的历史,只保留最近 [LIMIT] 条;
     * 目录无法创建则失败。
     */
    fun init(context: Context) {
        synchronized(lock) {
            // Repeat calls return early, so the file is read and restored only once until
            // resetForTest clears the flag.
            if (initialized) return
            val dir = File(context.applicationContext.filesDir, "diagnostics")
            check(dir.exists() || dir.mkdirs()) { "无法创建诊断目录" }
            file = File(dir, "breadcrumbs.jsonl")

            // 恢复尚存的环形缓冲,跳过空行。
            if (file.exists()) {
                file.readLines().forEach { line ->
                    if (line.isBlank()) return@forEach
                    deque.addLast(json.decodeFromString(Breadcrumb.serializer(), line))
                }
                // 保证不超上限(历史文件可能异常)。
                while (deque.size > LIMIT) deque.removeFirst()
            }
            // Rewrites the file at once so it holds exactly the trimmed deque. A write failure is
            // only logged, and init still completes.
            try {
                persistLocked()
            } catch (e: IOException) {
                Log.e("Breadcrumbs", "面包屑写盘失败", e)
            }
            initialized = true
        }
    }

    /**
     * 记录一条面包屑。extras 的值与 name 先做密钥脱敏。
     * 入队后即刻落盘;写盘 I/O 失败只记日志,不影响调用方。
     * 未 [init] 调本方法属编程错误,抛 [IllegalStateException]。
     */
    fun record(name: String, extras: Map<String, String> = emptyMap()) {
        // Redaction runs before the lock is taken, so the lock covers only the deque change and
        // the write.
        val safeExtras = extras.mapValues { (_, value) -> redactSecrets(value) }
        val crumb = Breadcrumb(
            at = Instant.now().toString(),
            name = redactSecrets(name),
            extras = safeExtras
        )
        synchronized(lock) {
            check(initialized) { "Breadcrumbs 未初始化" }
            deque.addLast(crumb)
            // Example: with 50 entries held, the 51st append removes the oldest one, which leaves
            // 50.
            while (deque.size > LIMIT) deque.removeFirst()
            try {
                persistLocked()
            } catch (e: IOException) {
                Log.e("Breadcrumbs", "面包屑写盘失败", e)
            }
        }
    }

    /**
     * 当前环形缓冲的 JSON 数组字符串。未 [init] 抛 [IllegalStateException]。
     */
    fun snapshotJson(): String {
        synchronized(lock) {
            check(initialized) { "Breadcrumbs 未初始化" }
            return json.encodeToString(
                ListSerializer(Breadcrumb.serializer().nullable),
                deque.toList()
            )
        }
    }

    /** 写盘:先写临时文件再替换。须持有 [lock]。 */
    private fun persistLocked() {
        // The whole deque is written to the temporary file first. Any existing file is then
        // deleted before the temporary file is renamed into place.
        val tmp = File(file.parentFile, "breadcrumbs.jsonl.tmp")
        val text = buildString {
            deque.forEach { crumb ->
                append(json.encodeToString(Breadcrumb.serializer().nullable, crumb))
                append('\n')
            }
        }
        tmp.writeText(text)
        if (file.exists() && !file.delete()) throw IOException("无法更新面包屑文件")
        if (!tmp.renameTo(file)) throw IOException("无法写入面包屑文件")
    }
}
