/*
 * Turns PackageInstaller status broadcasts into UpdateSession state and notifications. onReceive
 * branches on the status extra. A pending user action shows the nested confirm intent at once when
 * the process is in the foreground, and otherwise posts a notification. Success and user abort
 * reset the session, and any other status becomes a readable failure.
 */
package com.cyvador.bubbook.data.update

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.ui.i18n.UiCopy

/**
 * 安装结果接收器：接收 PackageInstaller 回传的安装状态，并同步到 UpdateSession 与通知。
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action throws, so the receiver only handles broadcasts tagged with
        // ACTION_INSTALL_STATUS.
        check(intent.action == ACTION_INSTALL_STATUS) { "未知安装回调: ${intent.action}" }

        // A missing status extra defaults to STATUS_FAILURE, so it takes the generic failure
        // branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            // 系统要求用户确认：应用在前台时直接拉起确认界面，否则改发通知。
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent = confirmIntent(intent)
                    ?: error("安装确认 Intent 为空")
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The version name comes from the non-blank extra first, then from an Installing
                // session, and is an empty string if neither has one.
                val versionName = intent
                    .getStringExtra(EXTRA_VERSION_NAME)
                    ?.takeIf { it.isNotBlank() }
                    ?: (UpdateSession.status.value as? UpdateStatus.Installing)
                        ?.versionName
                        .orEmpty()
                var launched = isAppInForeground()
                if (launched) {
                    try {
                        // If the system rejects the launch, launched turns false so the
                        // notification path below runs instead.
                        ApkInstaller.launchConfirm(context, confirmIntent)
                    } catch (exception: Exception) {
                        launched = false
                        AppLog.w(TAG, "系统拦截了安装确认界面，改发通知继续", exception)
                    }
                }
                // The confirm intent and launch outcome are stored whether or not the launch
                // succeeded.
                UpdateSession.set(
                    UpdateStatus.ReadyToInstall(
                        versionName = versionName,
                        confirmIntent = confirmIntent,
                        launched = launched,
                    ),
                )
                if (!launched) {
                    UpdateNotifier.notify(
                        context,
                        UpdateNotifier.readyToInstall(context, versionName, confirmIntent),
                    )
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                // Success and abort both go idle and cancel the notification, but only success
                // calls deleteStale.
                ApkInstaller.deleteStale(context)
                UpdateSession.idle()
                UpdateNotifier.cancel(context)
            }

            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                AppLog.w(TAG, "用户取消安装")
                UpdateSession.idle()
                UpdateNotifier.cancel(context)
            }

            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                AppLog.e(TAG, "安装失败 status=$status $message")
                // Every status here is a failed install, whatever the system's raw text says, so
                // the install failure message is shown in the current UI language.
                val error = UiCopy.from(context)(R.string.update_error_install)
                UpdateSession.failed(error)
                UpdateNotifier.notify(context, UpdateNotifier.failed(context, error))
            }
        }
    }

    /**
     * From API 33 the typed getParcelableExtra overload is used; older releases use the deprecated
     * untyped one.
     */
    private fun confirmIntent(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.cyvador.bubbook.UPDATE_INSTALL_STATUS"
        const val EXTRA_VERSION_NAME = "versionName"
        private const val TAG = "UpdateInstall"

        /**
         * As an internal var, the foreground check can be reassigned anywhere in the module.
         */
        internal var isAppInForeground: () -> Boolean = ::defaultIsAppInForeground

        /**
         * Only IMPORTANCE_FOREGROUND counts, so a visible-but-not-foreground process is treated as
         * background and gets a notification.
         */
        private fun defaultIsAppInForeground(): Boolean {
            val process = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(process)
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
