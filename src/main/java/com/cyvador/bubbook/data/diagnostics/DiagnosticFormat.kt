/*
 * Maps a diagnostics failure to a string resource by substring matching. Chinese messages are
 * matched on the raw text, and English server or HTTP fragments on a lowercased copy. The first
 * matching branch wins, so branch order settles overlaps.
 */
package com.cyvador.bubbook.data.diagnostics

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.sync.failureText
import com.cyvador.bubbook.data.sync.isNetworkSyncError

/** Humanize a diagnostics failure into a string res. */
fun humanizeDiagnosticError(e: Exception): Int {
    val raw = failureText(e)
    val message = raw.lowercase()
    return when {
        raw.contains("未登录") || raw.contains("请先登录") -> R.string.diagnostic_error_login
        raw.contains("单张配图不能超过 5MB") -> R.string.feedback_photo_too_large
        raw.contains("配图最多") -> R.string.feedback_photo_max
        raw.contains("配图格式必须是") || raw.contains("配图路径非法") || raw.contains("配图序号") -> R.string.feedback_photo_type
        raw.contains("诊断信息过大") -> R.string.diagnostic_error_too_large
        // For example, "HTTP 413 Payload Too Large" is lowercased and lands here before the cloud
        // or network checks.
        message.contains("payload too large") || message.contains("413") -> R.string.diagnostic_error_too_large
        raw.contains("当前账号无邮箱") -> R.string.diagnostic_error_no_email
        // Cloud rejections are tested before network detection, so a message matching both is
        // reported as a cloud error.
        message.contains("bucket") || message.contains("mime") || message.contains("row-level security") ||
            message.contains("schema cache") || message.contains("could not find") || message.contains("not found") ||
            message.contains("invalid request") || message.contains("not allowed") -> R.string.diagnostic_error_cloud
        // Same network-error detection as sync failures.
        isNetworkSyncError(message) -> R.string.diagnostic_error_network
        // Token or 401 failures reach this branch only when no earlier check matched.
        message.contains("jwt") || message.contains("not authenticated") || message.contains("401") -> R.string.diagnostic_error_login
        else -> R.string.diagnostic_error_failed
    }
}
