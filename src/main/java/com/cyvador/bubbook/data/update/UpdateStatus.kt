/*
 * Models every state of an app update as a closed set of cases, so a `when` over `UpdateStatus`
 * can cover idle, downloading, installing, install confirmation, permission waiting and failure
 * exhaustively.
 */
package com.cyvador.bubbook.data.update

import android.content.Intent
import java.io.File

sealed class UpdateStatus {
    data object Idle : UpdateStatus()

    /**
     * The percent is nullable, so a download can be reported without a known percentage.
     */
    data class Downloading(
        val versionName: String,
        val percent: Int?,
    ) : UpdateStatus()

    data class Installing(
        val versionName: String,
    ) : UpdateStatus()

    data class ReadyToInstall(
        val versionName: String,
        val confirmIntent: Intent,
        val launched: Boolean = false,
    ) : UpdateStatus()

    data class AwaitingPermission(
        val versionName: String,
        val apkFile: File,
        val release: LatestRelease,
    ) : UpdateStatus()

    data class Failed(val message: String) : UpdateStatus()
}
