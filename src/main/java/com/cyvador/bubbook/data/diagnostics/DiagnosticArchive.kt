/*
 * Builds one diagnostics bundle without Android APIs. The note and screenshot helpers validate
 * their inputs, entries assembles an ordered map of names to bytes, and writeZip writes that map
 * to a file. Every check throws IllegalStateException. humanizeDiagnosticError later matches these
 * exception messages by substring, so the two files must keep their texts in step.
 */
package com.cyvador.bubbook.data.diagnostics

import com.cyvador.bubbook.data.redactSecrets

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Pure (Android-free) packaging of one diagnostics bundle. */
object DiagnosticArchive {
    /**
     * Matches only lowercase extensions and indexes 1 to 3, so screenshots/4.png and
     * screenshots/1.PNG both fail.
     */
    private val SCREENSHOT_NAME = Regex("""^screenshots/[1-3]\.(jpg|jpeg|png|webp)$""")

    /** `<zh label>\n\n<user note>` — fail-fast if blank, then redact free-form secrets. */
    fun noteBody(note: String, feedbackKind: String): String {
        val label = FeedbackKind.labelZh(feedbackKind)
        // A whitespace-only note trims to empty and throws before any redaction runs.
        val trimmed = note.trim()
        check(trimmed.isNotEmpty()) { "反馈描述不能为空" }
        // Redaction covers the label and the trimmed note together.
        return redactSecrets("$label\n\n$trimmed")
    }

    /** `screenshots/<n>.<ext>`; fails fast on out-of-range index or a non jpg/png/webp extension (e.g. heic). */
    fun screenshotZipName(index: Int, extension: String): String {
        check(index in 1..3) { "配图序号必须是 1..3" }
        // Lowercasing first turns PNG into png, so the returned name satisfies SCREENSHOT_NAME.
        val ext = extension.lowercase()
        check(ext in setOf("jpg", "jpeg", "png", "webp")) { "配图格式必须是 jpg/png/webp" }
        return "screenshots/$index.$ext"
    }

    /** Extension for a screenshot mime type; fails fast on heic / other mimes. */
    fun screenshotExtensionForMime(mime: String): String = when (mime.lowercase()) {
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> error("配图格式必须是 jpg/png/webp")
    }

    /**
     * entries assembles the bundle in insertion order: the six fixed files, then the optional
     * crash and exit-reason files, then screenshots, which keeps the zip order stable. An empty
     * lastCrash is still written, while an empty exitReasons is dropped.
     */
    @Suppress("LongParameterList")
    fun entries(
        note: String,
        feedbackKind: String,
        metaJson: String,
        breadcrumbsJson: String,
        appLog: String,
        lastCrash: String?,
        syncStateJson: String,
        dbStatsJson: String,
        screenshots: Map<String, ByteArray> = emptyMap(),
        exitReasons: String? = null,
    ): Map<String, ByteArray> {
        // The count is checked first, so four screenshots fail even when every name is valid.
        check(screenshots.size <= 3) { "配图最多 3 张" }
        val map = linkedMapOf(
            "note.txt" to noteBody(note, feedbackKind).toByteArray(Charsets.UTF_8),
            "meta.json" to metaJson.toByteArray(Charsets.UTF_8),
            "breadcrumbs.json" to breadcrumbsJson.toByteArray(Charsets.UTF_8),
            "app.log" to appLog.toByteArray(Charsets.UTF_8),
            "sync-state.json" to syncStateJson.toByteArray(Charsets.UTF_8),
            "db-stats.json" to dbStatsJson.toByteArray(Charsets.UTF_8),
        )
        if (lastCrash != null) map["last-crash.txt"] = lastCrash.toByteArray(Charsets.UTF_8)
        if (!exitReasons.isNullOrEmpty()) map["exit-reasons.txt"] = exitReasons.toByteArray(Charsets.UTF_8)
        for ((name, bytes) in screenshots) {
            // Names must already be zip paths such as screenshots/2.webp, as built by
            // screenshotZipName.
            check(SCREENSHOT_NAME.matches(name)) { "配图路径非法: $name" }
            // 5 MB per screenshot
            check(bytes.size <= 5242880) { "单张配图不能超过 5MB" }
            map[name] = bytes
        }
        return map
    }

    /** Zips [files] (deterministic order), rejecting photos, and asserts the result is ≤ 20 MB. */
    fun writeZip(outFile: File, files: Map<String, ByteArray>): File {
        // Rejects anything under photos/ and any image-extension name that is not a screenshot
        // path. The extension test is lowercased but the pattern test is not, so screenshots/1.JPG
        // is rejected.
        files.keys.forEach { name ->
            val l = name.lowercase()
            check(
                !l.startsWith("photos/") &&
                    !((l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png") || l.endsWith(".webp")) &&
                        !SCREENSHOT_NAME.matches(name)),
            ) { "诊断包禁止包含照片" }
        }
        // use closes the zip and flushes the buffer before the file length is read below.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile), 8192)).use { zip ->
            files.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // This compares the compressed size on disk. Above 20 MB the file is deleted and an error
        // is thrown, so callers never receive an oversized archive.
        return if (outFile.length() <= 20971520L) outFile
        else {
            outFile.delete()
            error("诊断信息过大")
        }
    }
}
