/*
 * Holds upload limits and builds storage keys for diagnostic zips: userId/reportId.zip for
 * signed-in users, anon/installId/reportId.zip for anonymous installs, with check throwing on
 * malformed parts.
 */
package com.cyvador.bubbook.data.diagnostics

import kotlin.text.Regex

object DiagnosticKeys {
    private val UUID_RE =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    const val BUCKET = "diagnostics"
    const val MIME_ZIP = "application/zip"
    const val MAX_BYTES = 20 * 1024 * 1024
    const val MAX_SCREENSHOTS = 3
    const val MAX_SCREENSHOT_BYTES = 5 * 1024 * 1024
    const val ANON_EMAIL = "anonymous"
    const val ANON_PREFIX = "anon"

    fun objectKey(userId: String, reportId: String): String {
        // Banning '/' keeps userId a single segment, which requireOwnKey's two-part split relies
        // on.
        check(userId.isNotBlank() && '/' !in userId) { "userId 非法" }
        DiagnosticIds.requireReportId(reportId)
        val key = "$userId/$reportId.zip"
        requireOwnKey(key, userId)
        return key
    }

    fun anonObjectKey(installId: String, reportId: String): String {
        check(UUID_RE.matches(installId)) { "本机标识必须是小写 UUID" }
        DiagnosticIds.requireReportId(reportId)
        return "$ANON_PREFIX/$installId/$reportId.zip"
    }

    /**
     * Anonymous keys split into three segments, so they never pass this check.
     */
    fun requireOwnKey(key: String, userId: String) {
        val parts = key.split('/')
        check(parts.size == 2) { "诊断对象键必须恰好两段" }
        check(parts[0] == userId) { "诊断对象键第一段必须等于 userId" }
        check(parts[1].endsWith(".zip")) { "诊断对象键必须以 .zip 结尾" }
        DiagnosticIds.requireReportId(parts[1].removeSuffix(".zip"))
    }
}
