/*
 * Stores a picked Uri as a local photo file. persistMediaVersion first copies the stream into a
 * new file, and shrinkRecordPhotoInPlace then downsizes that file.
 */
package com.cyvador.bubbook.data

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the content at a Uri into app storage, shrinks it as a record photo and returns its path.
 * Reading, decoding and recompression block, so they run on Dispatchers.IO.
 */
object LocalMedia {
    suspend fun persistInto(
        context: Context,
        uri: Uri,
        subdir: String,
        name: String,
        errorMessage: String,
    ): String = withContext(Dispatchers.IO) {
        // A null stream from the resolver throws IllegalStateException carrying the caller's
        // errorMessage, before any file exists.
        val stream = context.contentResolver.openInputStream(uri)
            ?: error(errorMessage)
        // persistMediaVersion closes the stream, so it is not closed here.
        persistMediaVersion(File(context.filesDir, subdir), name, stream).also { file ->
            try {
                // 压缩失败时不留下半成品文件。
                shrinkRecordPhotoInPlace(file)
            } catch (e: Throwable) {
                file.delete()
                // The rethrow lets the caller see the original failure after the partial file is
                // gone.
                throw e
            }
        }.absolutePath
    }
}
