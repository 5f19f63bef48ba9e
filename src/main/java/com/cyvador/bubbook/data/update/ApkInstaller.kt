/*
 * Holds the downloaded APK and hands it to the system installer. install streams the file into a
 * PackageInstaller session whose result comes back to UpdateInstallReceiver; the other calls open
 * the system pages the update flow needs (install confirm, unknown-sources settings, release page).
 */
package com.cyvador.bubbook.data.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException

object ApkInstaller {
    private const val DIR = "updates"

    fun apkFile(context: Context, versionCode: Int): File =
        File(File(context.cacheDir, DIR).also { it.mkdirs() }, "bubbook-$versionCode.apk")

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Streams [apk] into an installer session; the outcome arrives at UpdateInstallReceiver. */
    fun install(context: Context, apk: File, versionName: String) {
        UpdateSession.set(UpdateStatus.Installing(versionName))
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(apk.length())
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (e: IOException) {
                session.abandon()
                throw e
            }
            val status = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                .setPackage(context.packageName)
                .putExtra(UpdateInstallReceiver.EXTRA_VERSION_NAME, versionName)
            // The installer fills in its status extras, so the intent must stay mutable.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pending = PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
            session.commit(pending.intentSender)
        }
    }

    fun launchConfirm(context: Context, confirmIntent: Intent) {
        context.startActivity(Intent(confirmIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Removes downloaded APKs and partial files, except [keep]. */
    fun deleteStale(context: Context, keep: File? = null) {
        File(context.cacheDir, DIR).listFiles()?.forEach { if (it != keep) it.delete() }
    }

    fun openUnknownSourcesSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openInstallPage(context: Context, pageUrl: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
