/*
 * Copies at most three user-picked photos into the feedback-shots cache directory, checking each
 * one's MIME type and a 5 MB limit, and deletes them on request. copyFeedbackShots checks the
 * count, then calls copyOneFeedbackShot for each URI. Any failure deletes every file this batch
 * created and rethrows, so callers get either the whole batch or nothing.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import android.net.Uri

import com.cyvador.bubbook.data.diagnostics.DiagnosticArchive

import java.io.File

/** 把用户选的一批照片复制进 cacheDir/feedback-shots，返回原有加新增的文件；复制失败时清理本批已复制的文件。 */
internal fun copyFeedbackShots(context: Context, current: List<File>, uris: List<Uri>): List<File> {
    check(current.size < 3) { "配图最多 3 张" }
    // With one existing shot, remaining is 2, so picking three URIs fails before anything is
    // copied.
    val remaining = 3 - current.size
    check(uris.size <= remaining) { "配图最多 3 张" }
    val dir = File(context.cacheDir, "feedback-shots")
    check(dir.exists() || dir.mkdirs()) { "无法创建配图缓存目录" }
    val added = ArrayList<File>()
    try {
        for (uri in uris) {
            added += copyOneFeedbackShot(context, dir, uri)
        }
    } catch (failure: Throwable) {
        added.forEach { it.delete() }
        throw failure
    }
    return current + added
}

/** 复制单张配图；先读 MIME 与大小，再写入临时 cache 文件，返回最终 File。 */
private fun copyOneFeedbackShot(context: Context, dir: File, uri: Uri): File {
    val resolver = context.contentResolver
    val mime = checkNotNull(resolver.getType(uri)) { "无法读取所选照片" }
    val extension = DiagnosticArchive.screenshotExtensionForMime(mime)
    val declaredSize =
        checkNotNull(
            resolver.openFileDescriptor(uri, "r"),
        ) { "无法读取所选照片" }.use { it.statSize }
    check(declaredSize <= 5L * 1024 * 1024) { "单张配图不能超过 5MB" }
    val file = File.createTempFile("shot-", ".$extension", dir)
    try {
        checkNotNull(resolver.openInputStream(uri)) { "无法读取所选照片" }.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        // The length is checked again after copying because the descriptor's statSize need not
        // match the bytes actually streamed.
        check(file.length() <= 5L * 1024 * 1024) { "单张配图不能超过 5MB" }
    } catch (failure: Throwable) {
        file.delete()
        throw failure
    }
    return file
}

/** 删除反馈截图的临时文件 */
internal fun deleteFeedbackShots(files: List<File>) {
    // The Boolean result of File.delete is ignored, so a file that is already gone is skipped
    // silently.
    files.forEach { it.delete() }
}
