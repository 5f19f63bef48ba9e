/*
 * Reads the system's record of why this app's recent processes ended and turns each entry into a
 * ProcessExitSummary. readRecent does the query, names each reason code, redacts the description
 * and marks crashes and ANRs as abnormal. latestAbnormalExit and readSummaryText each call
 * readRecent again and reshape its result, so every call queries the system afresh.
 */
package com.cyvador.bubbook.data.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.cyvador.bubbook.data.redactSecrets
import java.time.Instant

object ProcessExitCollector {
    fun readRecent(context: Context): List<ProcessExitSummary> {
        // getHistoricalProcessExitReasons exists only from API R, so older devices get an empty
        // list instead of a failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        // Any exception during the query, including a missing ActivityManager, is logged and turns
        // into an empty list.
        val infos = try {
            val activityManager = context.getSystemService(ActivityManager::class.java)
                ?: error("Required value was null.")
            // 不按进程名过滤，读取当前包最近 10 条退出记录。
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
        } catch (error: Exception) {
            AppLog.w("ProcessExitCollector", "读取系统退出原因失败", error)
            return emptyList()
        }
        // A null description becomes an empty string before redactSecrets, and the system's order
        // is kept.
        return infos.map { info ->
            ProcessExitSummary(
                timestampMs = info.timestamp,
                reason = info.reason,
                reasonName = reasonName(info.reason),
                status = info.status,
                importance = info.importance,
                description = redactSecrets(info.description.orEmpty()),
                isAbnormal = isAbnormalExitReason(info.reason)
            )
        }
    }

    /**
     * Newest crash or ANR among the at most 10 records, or null when there is none or the device
     * is below API R.
     */
    fun latestAbnormalExit(context: Context): ProcessExitSummary? =
        readRecent(context)
            .filter { it.isAbnormal }
            .maxByOrNull { it.timestampMs }

    /**
     * Null rather than an empty string when there are no records; otherwise one line per exit,
     * such as "<instant> ANR (<code>) status=<s> importance=<i> <description>".
     */
    fun readSummaryText(context: Context): String? =
        readRecent(context)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(separator = "\n") { exit ->
                "${Instant.ofEpochMilli(exit.timestampMs)} " +
                    "${exit.reasonName} (${exit.reason}) status=${exit.status} " +
                    "importance=${exit.importance} ${exit.description}"
            }

    /**
     * Codes not listed here, including REASON_UNKNOWN, fall through to "UNKNOWN".
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        else -> "UNKNOWN"
    }

    /**
     * Low-memory kills, user stops and self exits do not count as abnormal.
     */
    fun isAbnormalExitReason(reason: Int): Boolean = reason in setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR
    )
}
