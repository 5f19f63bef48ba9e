/*
 * These pure functions gate automatic crash reports. The caller builds a key with `crashKey` or
 * `exitKey`, then passes it to `shouldReport` with its own stored report times and keys, and keeps
 * that history itself.
 */
package com.cyvador.bubbook.data.diagnostics

import com.cyvador.bubbook.data.update.digestToHex
import java.security.MessageDigest

/**
 * 自动崩溃上报的轻量闸门（纯逻辑，不碰 Android 框架）。
 *
 * - [crashKey] 取崩溃正文经 SHA-256 的 hex 前 16 位，作为「同一崩溃」的指纹。
 * - [shouldReport] 判定某次崩溃是否允许触发自动上报：开关开、release 构建、非重复、
 *   最近 24 小时内不足 [MAX_REPORTS] 次。
 */
object AutoCrashPolicy {

    /**
     * The window is 86,400,000 ms.
     */
    const val WINDOW_MS = 24 * 60 * 60 * 1000L
    const val MAX_REPORTS = 5

    /** 判断是否应自动上报（开关、release、去重、计数）。 */
    fun shouldReport(
        enabled: Boolean,
        isRelease: Boolean,
        key: String,
        nowMs: Long,
        timestamps: List<Long>,
        reportedKeys: List<String>,
    ): Boolean {
        if (!enabled || !isRelease) return false
        if (key in reportedKeys) return false
        // Both ends of the range count, and future times do not. For example, with now at
        // 100,000,000, times from 13,600,000 up to now count; five of them give 5 < 5, which is
        // false.
        val recent = timestamps.count { it in (nowMs - WINDOW_MS)..nowMs }
        return recent < MAX_REPORTS
    }

    /** 退出原因（`$timestampMs:$reason`）的去重键。 */
    fun exitKey(exit: ProcessExitSummary): String =
        "exit:${exit.timestampMs}:${exit.reason}"

    fun crashKey(crash: String): String {
        val body = normalizeCrashBody(crash)
        val bytes = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
        // The 16 hex characters are the first 8 bytes of the digest.
        return "crash:${bytes.digestToHex().take(16)}"
    }

    /** 首行含 " thread=" 时视为头部并去掉，只留正文参与指纹。 */
    private fun normalizeCrashBody(crash: String): String {
        val headerEnd = crash.indexOf('\n')
        // If the text starts with a newline (0) or has none (-1), the first line is empty, so the
        // whole text is hashed.
        val firstLine = if (headerEnd > 0) crash.substring(0, headerEnd) else ""
        return if (firstLine.contains(" thread=")) {
            // For example, "h thread=main\nstack" becomes "stack", so the same stack under
            // different headers gets one key.
            crash.substring(headerEnd + 1)
        } else {
            crash
        }
    }
}
