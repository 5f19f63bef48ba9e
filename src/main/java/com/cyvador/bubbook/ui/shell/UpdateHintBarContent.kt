/*
 * Links the update hint bar to shared state: available and downloading clicks set dialog flags
 * owned by the caller, and permission and install clicks go to helpers along with the context.
 */
package com.cyvador.bubbook.ui.shell

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.update.ApkInstaller
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateInstallService
import com.cyvador.bubbook.data.update.UpdateNotifier
import com.cyvador.bubbook.data.update.UpdateSession
import com.cyvador.bubbook.data.update.UpdateStatus
import com.cyvador.bubbook.data.update.humanizeUpdateError
import com.cyvador.bubbook.ui.components.sketch.HintBar
import com.cyvador.bubbook.ui.components.sketch.HintTone
import com.cyvador.bubbook.ui.i18n.UiCopy

@Composable
fun UpdateHintBarContent(
    context: Context,
    updateStatus: State<UpdateStatus>,
    availableUpdate: MutableState<LatestRelease?>,
    showUpdateDialog: MutableState<Boolean>,
    showCancelDownload: MutableState<Boolean>,
) {
    UpdateHintBar(
        status = updateStatus.value,
        availableUpdate = availableUpdate.value,
        onAvailableClick = { showUpdateDialog.value = true },
        onDownloadingClick = { showCancelDownload.value = true },
        onAwaitingPermissionClick = { onAwaitingPermissionClick(context, it) },
        onReadyToInstallClick = { onReadyToInstallClick(context, it) },
    )
}

/** The home page's update slot: [UpdateHintBarContent] over the shell's update state. */
internal fun homeUpdateBanner(
    context: Context,
    updateStatusState: State<UpdateStatus>,
    availableUpdateState: MutableState<LatestRelease?>,
    showUpdateDialogState: MutableState<Boolean>,
    showCancelDownloadState: MutableState<Boolean>,
): @Composable () -> Unit = {
    UpdateHintBarContent(context, updateStatusState, availableUpdateState, showUpdateDialogState, showCancelDownloadState)
}

/** Update hint on the home page: download, install and permission steps first, else a found release. */
@Composable
internal fun UpdateHintBar(
    status: UpdateStatus,
    availableUpdate: LatestRelease?,
    onAvailableClick: () -> Unit,
    onDownloadingClick: () -> Unit,
    onAwaitingPermissionClick: (UpdateStatus.AwaitingPermission) -> Unit,
    onReadyToInstallClick: (UpdateStatus.ReadyToInstall) -> Unit,
) {
    when (status) {
        is UpdateStatus.Downloading -> HintBar(
            stringResource(R.string.settings_update_downloading, status.versionName), "hint_update",
            tone = HintTone.Sage, onClick = onDownloadingClick, progress = status.percent?.let { it / 100f },
        )
        is UpdateStatus.Installing -> HintBar(
            stringResource(R.string.settings_update_installing, status.versionName), "hint_update", tone = HintTone.Sage,
        )
        is UpdateStatus.AwaitingPermission -> HintBar(
            stringResource(R.string.notif_update_ready), "hint_update",
            tone = HintTone.Sage, onClick = { onAwaitingPermissionClick(status) },
        )
        is UpdateStatus.ReadyToInstall -> HintBar(
            stringResource(R.string.notif_update_ready), "hint_update",
            tone = HintTone.Sage, onClick = { onReadyToInstallClick(status) },
        )
        else -> if (availableUpdate != null) HintBar(
            stringResource(R.string.update_banner_available, availableUpdate.versionName), "hint_update",
            tone = HintTone.Mustard, onClick = onAvailableClick,
        )
    }
}

/** Installs when allowed, else opens the unknown-sources settings (the release page if neither opens). */
internal fun onAwaitingPermissionClick(context: Context, status: UpdateStatus.AwaitingPermission) {
    try {
        if (ApkInstaller.canInstall(context)) {
            UpdateInstallService.start(context, status.release)
        } else {
            ApkInstaller.openUnknownSourcesSettings(context)
        }
    } catch (_: ActivityNotFoundException) {
        try {
            ApkInstaller.openInstallPage(context, status.release.pageUrl)
        } catch (e: ActivityNotFoundException) {
            AppLog.w("MainShell", "打开发布页失败", e)
        }
    }
}

/** Takes the update notice down and opens the install confirm page; a failure marks the session failed. */
internal fun onReadyToInstallClick(context: Context, status: UpdateStatus.ReadyToInstall) {
    UpdateNotifier.cancel(context)
    try {
        ApkInstaller.launchConfirm(context, status.confirmIntent)
        UpdateSession.set(status.copy(launched = true))
    } catch (tw: Exception) {
        AppLog.e("MainShell", "拉起安装确认失败", tw)
        UpdateSession.failed(humanizeUpdateError(tw, UiCopy.from(context)))
    }
}
