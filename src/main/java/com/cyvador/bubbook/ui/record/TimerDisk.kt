/*
 * Persists each account's live timers as one JSON list in the app's files directory. load maps
 * every saved userId to its feed, sleep, walk and custom timers. store writes the whole map at
 * once, replacing the previous file.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import com.cyvador.bubbook.data.diagnostics.AppLog
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Timer accounts disk store. */
object TimerDisk {
    private const val TAG = "TimerDisk"
    /**
     * Extra fields in the file are skipped instead of failing the decode and sending the file down
     * the .bad path.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(context: Context) = File(context.filesDir, "live-timers.json")

    fun load(context: Context): Map<String, SavedTimers> {
        val target = file(context)
        if (!target.exists()) return emptyMap()
        val accounts = try {
            json.decodeFromString<List<SavedAccount>>(target.readText())
        } catch (e: Exception) {
            // Move the unreadable file aside as .bad so the next store() does not overwrite it;
            // drop it if the move fails.
            AppLog.e(TAG, "计时文件读不懂，已挪开: ${target.name}", e)
            val bad = File(target.parentFile, target.name + ".bad")
            // Removes any older .bad copy first, so only the latest unreadable file is kept.
            bad.delete()
            if (!target.renameTo(bad)) {
                target.delete()
            }
            return emptyMap()
        }
        // If a userId appears twice, associate keeps the later entry.
        return accounts.associate { it.userId to SavedTimers(it.feed, it.sleep, it.walk, it.custom) }
    }

    fun store(context: Context, accounts: Map<String, SavedTimers>) {
        // A blank userId throws before anything touches disk.
        val payload = accounts.map { (userId, timers) ->
            check(userId.isNotBlank()) { "计时账号不能为空串" }
            SavedAccount(userId, timers.feed, timers.sleep, timers.walk, timers.custom)
        }
        val target = file(context)
        val tmp = File(target.parentFile, "${target.name}.tmp")
        // Writes a .tmp file and then renames it, so the live file is swapped in one step. A
        // failed rename throws and leaves the .tmp behind.
        tmp.writeText(json.encodeToString(payload))
        check(tmp.renameTo(target)) { "计时文件替换失败" }
    }
}
