/*
 * Links the update hint bar to shared state: available and downloading clicks set dialog flags
 * owned by the caller, and permission and install clicks go to helpers along with the context.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateStatus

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
