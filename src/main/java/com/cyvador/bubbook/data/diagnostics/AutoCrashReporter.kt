/*
 * Automatically sends one crash report for each new Java crash or abnormal process exit, as long
 * as the install has telemetry enabled and AutoCrashPolicy allows it. trigger runs reportOnce on a
 * background IO scope behind a mutex, so two triggers never read and rewrite the stored state at
 * the same time. reportOnce picks a key, checks the policy against stored send times and
 * already-reported keys, and records the new state before sending. If the send fails, it restores
 * the old state.
 */
package com.cyvador.bubbook.data.diagnostics

import android.content.Context
import android.content.SharedPreferences
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.telemetry.InstallTelemetryStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AutoCrashReporter {
    private const val PREFS_NAME = "auto_crash_reporter"
    private const val KEY_TIMESTAMPS = "timestamps"
    private const val KEY_REPORTED = "reported_keys"
    private const val KEY_LIMIT = 20

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later triggers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    fun trigger(context: Context, cloud: CloudBackend = SupabaseBackend) {
        val appContext = context.applicationContext
        // Checked here only to skip launching a coroutine; the policy checks it again inside
        // reportOnce.
        if (!InstallTelemetryStore.isEnabled(appContext)) return

        scope.launch {
            mutex.withLock {
                try {
                    reportOnce(appContext, cloud)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it still cancels the coroutine; any other error
                    // is logged by class name only and dropped.
                    throw error
                } catch (error: Exception) {
                    AppLog.i(
                        "AutoCrashReporter",
                        "自动崩溃上报跳过 ${error::class.java.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Every input defaults to a live source, so a caller can pass its own. Returns true only after
     * sendReport has completed without throwing.
     */
    internal suspend fun reportOnce(
        context: Context,
        cloud: CloudBackend = SupabaseBackend,
        isRelease: Boolean = true,
        nowMs: Long = System.currentTimeMillis(),
        crash: String? = CrashStore.readOrNull(),
        exit: ProcessExitSummary? = ProcessExitCollector.latestAbnormalExit(context),
        inRecovery: Boolean = StartupCrashGuard.shouldShowRecovery(context, nowMs),
        sendReport: suspend (content: String, clearAfterSuccess: Boolean) -> Unit = { content, clearAfterSuccess ->
            DiagnosticRepository(context, cloud).sendCrashReport(
                note = content,
                discardCrash = clearAfterSuccess,
            )
        },
    ): Boolean {
        val exitKey = exit?.let { AutoCrashPolicy.exitKey(it) }
        val crashKey = crash?.let { AutoCrashPolicy.crashKey(it) }
        // A crash key takes priority over an exit key; with neither, nothing is reported.
        val key = crashKey ?: exitKey ?: return false

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val timestamps = readLongList(prefs, KEY_TIMESTAMPS)
        val reported = readStringList(prefs, KEY_REPORTED)
        if (!AutoCrashPolicy.shouldReport(
                enabled = InstallTelemetryStore.isEnabled(context),
                isRelease = isRelease,
                key = key,
                nowMs = nowMs,
                timestamps = timestamps,
                reportedKeys = reported,
            )
        ) {
            return false
        }

        // Keeps only send times from the last 24 hours (86,400,000 ms) and adds now, so the stored
        // list stays limited to that window.
        val nextTimestamps = timestamps
            .filter { it >= nowMs - 24 * 60 * 60 * 1000L }
            .plus(nowMs)
        // The exit key is recorded alongside a crash key, so the same exit is not reported again
        // on its own later. The list keeps at most the 20 newest distinct keys.
        val nextReported = (reported + listOfNotNull(key, exitKey))
            .distinct()
            .takeLast(KEY_LIMIT)
        // State is saved before sending, so a repeated call cannot send the same key twice.
        saveState(prefs, nextTimestamps, nextReported)
        val content = if (crash != null) "自动上报 Java 崩溃" else "自动上报系统异常退出"
        try {
            // The second argument is false while the startup recovery screen should be shown.
            sendReport(content, !inRecovery)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            saveState(prefs, timestamps, reported)
            throw error
        }
        return true
    }

    /**
     * A non-numeric entry makes toLong throw, and trigger then logs and skips the report.
     */
    private fun readLongList(prefs: android.content.SharedPreferences, key: String): List<Long> {
        return prefs.getString(key, null)
            ?.takeIf { it.isNotBlank() }
            ?.split(',')
            ?.map { it.toLong() }
            .orEmpty()
    }

    private fun readStringList(prefs: android.content.SharedPreferences, key: String): List<String> {
        return prefs.getString(key, null)
            ?.takeIf { it.isNotBlank() }
            ?.split(',')
            .orEmpty()
    }

    private fun saveState(
        prefs: android.content.SharedPreferences,
        timestamps: List<Long>,
        reportedKeys: List<String>,
    ) {
        val editor = prefs.edit()
        // An empty list removes the key instead of storing an empty string; the readers treat a
        // missing key as empty.
        if (timestamps.isEmpty()) editor.remove(KEY_TIMESTAMPS) else editor.putString(KEY_TIMESTAMPS, timestamps.joinToString(","))
        if (reportedKeys.isEmpty()) editor.remove(KEY_REPORTED) else editor.putString(KEY_REPORTED, reportedKeys.joinToString(","))
        // commit writes synchronously; if it returns false, check throws IllegalStateException to
        // the caller.
        check(editor.commit()) { "自动崩溃上报记录写入失败" }
    }
}
