/*
 * Turns an export zip into a share chooser through a FileProvider content URI, and deletes the
 * file on the main thread a minute later. The authority is the package name plus ".fileprovider",
 * matching the app's declared provider.
 */
package com.cyvador.bubbook.data.export

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.cyvador.bubbook.R
import java.io.File

/** Shares export zip via FileProvider and schedules cleanup. */
object ExportShare {

    private const val CLEANUP_DELAY_MS = 60_000L

    private val mainHandler = Handler(Looper.getMainLooper())

    fun fileProviderAuthority(context: Context): String =
        "${context.packageName}.fileprovider"

    fun createShareIntent(activity: Activity, zipFile: File): Intent {
        // Fails before building a URI when the path is missing or is a directory.
        if (!zipFile.isFile) {
            throw IllegalStateException("导出文件不存在: ${zipFile.absolutePath}")
        }
        val uri = FileProvider.getUriForFile(
            activity,
            fileProviderAuthority(activity),
            zipFile,
        )
        return ShareCompat.IntentBuilder(activity)
            .setType("application/zip")
            .setStream(uri)
            .setChooserTitle(activity.getString(R.string.export_share_title))
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun scheduleCleanup(repo: ExportRepository, zipFile: File?) {
        if (zipFile == null) return
        val path = zipFile.absoluteFile
        mainHandler.postDelayed({
            // Skips the delete when the file is already gone after the delay.
            if (path.exists()) repo.deleteExportFile(path)
        }, CLEANUP_DELAY_MS)
    }
}
