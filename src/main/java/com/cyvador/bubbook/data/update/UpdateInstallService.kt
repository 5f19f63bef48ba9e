/*
 * Runs an app self-update as a foreground service. A start intent carries release fields that are
 * validated first. A coroutine on the IO dispatcher then downloads the APK, or reuses a cached
 * file whose SHA-256 matches, and either installs it or waits in AwaitingPermission while the
 * unknown-sources settings open. Progress and outcome go through UpdateSession, which the
 * companion's start also reads to decide whether the service is needed. Only one job runs at a
 * time; cancel, the system timeout and destruction all cancel it, and the job's finally block
 * decides how the foreground notification ends.
 */
package com.cyvador.bubbook.data.update

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * 自更新前台服务：下载、SHA256 校验与系统安装确认在此统一处理。
 */
class UpdateInstallService : Service() {

    /**
     * The SupervisorJob stops one failing child from cancelling the scope; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single update job; a start that arrives while it is still active is ignored.
     */
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing action throws instead of being ignored.
        val i = checkNotNull(intent) { "UpdateInstallService 缺少 action" }
        when (val action = checkNotNull(i.action) { "UpdateInstallService 缺少 action" }) {
            ACTION_START -> {
                // readRelease runs before the active-job check, so a malformed intent throws even
                // while a download is running.
                val release = readRelease(i)
                val current = job
                if (current != null && current.isActive) return START_NOT_STICKY
                val gen = ++generation
                // Status and notification are set synchronously, before the coroutine starts, so
                // the service enters the foreground promptly after startForegroundService.
                UpdateSession.set(UpdateStatus.Downloading(release.versionName, 0))
                startForegroundNow(UpdateNotifier.progress(this, release.versionName, 0))
                job = scope.launch {
                    try {
                        // current is not active here, so this only waits for the old job's cleanup
                        // (its finally calls stopSelf) to finish before new work begins.
                        current?.cancelAndJoin()
                        runUpdate(release)
                    } catch (cancelled: CancellationException) {
                        // 主动取消不算失败：退出 Downloading
                        if (gen == generation && UpdateSession.status.value is UpdateStatus.Downloading) {
                            UpdateSession.idle()
                        }
                        // Rethrowing keeps the coroutine cancelled instead of letting it complete
                        // normally.
                        throw cancelled
                    } catch (e: Exception) {
                        // Any other error, including a failed download or checksum, ends in Failed
                        // with a message from humanizeUpdateError.
                        AppLog.e(TAG, "下载更新失败", e)
                        UpdateSession.failed(
                            e.humanizeUpdateError(UiCopy.from(this@UpdateInstallService)),
                        )
                    } finally {
                        // AwaitingPermission 保留通知，其余状态移除前台通知
                        if (gen == generation) when (val end = UpdateSession.status.value) {
                            is UpdateStatus.AwaitingPermission ->
                                stopForeground(STOP_FOREGROUND_DETACH)
                            else -> {
                                // Every other end state, such as idle or Failed, drops the ongoing
                                // notification.
                                stopForeground(STOP_FOREGROUND_REMOVE)
                                // Failed 终态前台被去掉，补发一条失败通知
                                if (end is UpdateStatus.Failed) {
                                    UpdateNotifier.notify(
                                        this@UpdateInstallService,
                                        UpdateNotifier.failed(this@UpdateInstallService, end.message),
                                    )
                                }
                            }
                        }
                        // Runs for every outcome; in AwaitingPermission the detached notification
                        // stays visible after the service stops.
                        if (gen == generation) stopSelf()
                    }
                }
            }
            // This branch sets idle even when no job exists, so it also clears an
            // AwaitingPermission state.
            ACTION_CANCEL -> {
                // 同步复位会话状态
                job?.cancel()
                UpdateSession.idle()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> error("UpdateInstallService 未知 action: $action")
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the dataSync foreground time limit is used up; the cancelled job
     * then goes through its catch block and leaves Downloading.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        AppLog.w(TAG, "下载更新超过系统前台时限，停止")
        job?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Reuses a verified APK or downloads one, then installs it, or records AwaitingPermission so a
     * later start can resume with the same file.
     */
    suspend fun runUpdate(release: LatestRelease) {
        val target = ApkInstaller.apkFile(this, release.versionCode)
        // 已下载且校验通过则直接复用
        val cached = target.isFile && target.inputStream().use { it.sha256Hex() } == release.sha256
        if (!cached) download(release, target)

        if (ApkInstaller.canInstall(this)) {
            ApkInstaller.install(this, target, release.versionName)
        } else {
            // The target file and release are kept in the status so start can relaunch the service
            // once permission is granted.
            UpdateSession.set(UpdateStatus.AwaitingPermission(release.versionName, target, release))
            startForegroundNow(UpdateNotifier.awaitingPermission(this, release.versionName))
            try {
                ApkInstaller.openUnknownSourcesSettings(this)
            } catch (e: Exception) {
                AppLog.w(TAG, "无法打开未知应用设置", e)
                // If the settings screen cannot be opened, the install page is opened as a
                // fallback.
                ApkInstaller.openInstallPage(this, release.pageUrl)
            }
        }
    }

    private suspend fun download(release: LatestRelease, target: File) {
        // 下载中的临时文件
        val tmp = File(target.parent, target.name + ".part")
        // The partial file sits next to the target; any leftover from an earlier attempt is
        // removed first.
        ApkInstaller.deleteStale(this, tmp)
        // Because this starts at 0 and elapsedRealtime counts from boot, the first progress
        // callback refreshes the notification.
        var lastNotifyAt = 0L
        downloadUpdate(release, target, tmp) { percent ->
            UpdateSession.set(UpdateStatus.Downloading(release.versionName, percent))
            // 前台通知节流：每 0.2s 最多刷新一次
            val now = SystemClock.elapsedRealtime()
            // The session gets every percent, but the notification does not: callbacks at 1000,
            // 1100 and 1250 ms refresh it only at 1000 and 1250.
            if (now - lastNotifyAt >= 200) {
                lastNotifyAt = now
                startForegroundNow(UpdateNotifier.progress(this, release.versionName, percent))
            }
        }
    }

    /**
     * Used both to enter the foreground and to update it; reusing id 3001 replaces the existing
     * notification.
     */
    private fun startForegroundNow(notification: Notification) {
        // From Q on, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                3001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(3001, notification)
        }
    }

    /**
     * The service cannot be bound; it is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Counts accepted starts across service instances; a job whose count is no longer current
         * leaves the shared state alone.
         */
        @Volatile
        private var generation = 0
        private const val TAG = "UpdateInstall"
        private const val ACTION_START = "com.cyvador.bubbook.UPDATE_START"
        private const val ACTION_CANCEL = "com.cyvador.bubbook.UPDATE_CANCEL"
        private const val EXTRA_VERSION_CODE = "versionCode"
        private const val EXTRA_VERSION_NAME = "versionName"
        private const val EXTRA_APK_URL = "apkUrl"
        private const val EXTRA_PAGE_URL = "pageUrl"
        private const val EXTRA_SHA256 = "sha256"
        private const val EXTRA_NOTES = "notes"

        /** 启动（或复用）自更新下载。已 ReadyToInstall 的同版本直接唤起系统确认。 */
        fun start(context: Context, release: LatestRelease) {
            // Decides from the current status whether a new service start is needed at all.
            when (val s = UpdateSession.status.value) {
                is UpdateStatus.Downloading, is UpdateStatus.Installing -> return
                is UpdateStatus.AwaitingPermission -> {
                    // If permission is now granted, control falls through and the restarted
                    // service finds the cached, verified file.
                    if (ApkInstaller.canInstall(context)) {
                        // 已授权，重新启动服务触发安装
                    } else {
                        ApkInstaller.openUnknownSourcesSettings(context)
                        return
                    }
                }
                is UpdateStatus.ReadyToInstall -> {
                    // A different version falls through and starts a fresh download.
                    if (s.versionName == release.versionName) {
                        UpdateNotifier.cancel(context)
                        ApkInstaller.launchConfirm(context, s.confirmIntent)
                        // 标记已唤起系统确认页
                        UpdateSession.set(s.copy(launched = true))
                        return
                    }
                }
                else -> {}
            }
            val intent = Intent(context, UpdateInstallService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_VERSION_CODE, release.versionCode)
                putExtra(EXTRA_VERSION_NAME, release.versionName)
                putExtra(EXTRA_APK_URL, release.apkUrl)
                putExtra(EXTRA_PAGE_URL, release.pageUrl)
                putExtra(EXTRA_SHA256, release.sha256)
                putExtra(EXTRA_NOTES, release.notes)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun cancel(context: Context) {
            // Delivered to onStartCommand, where the ACTION_CANCEL branch handles it.
            context.startService(cancelIntent(context))
        }

        fun cancelIntent(context: Context): Intent =
            Intent(context, UpdateInstallService::class.java).apply { action = ACTION_CANCEL }

        /**
         * Rebuilds the release from extras, and each check throws IllegalStateException; for
         * example, a missing versionCode reads as -1 and fails.
         */
        private fun readRelease(intent: Intent): LatestRelease {
            val code = intent.getIntExtra(EXTRA_VERSION_CODE, -1)
            check(code > 0) { "versionCode 非法" }
            val name = intent.getStringExtra(EXTRA_VERSION_NAME)
            check(!name.isNullOrBlank()) { "versionName 为空" }
            val apk = intent.getStringExtra(EXTRA_APK_URL)
            // URL 必须是固定常量
            check(apk == UpdateKeys.LATEST_APK_URL) { "apkUrl 非法" }
            val page = intent.getStringExtra(EXTRA_PAGE_URL)
            // The page URL must also be the fixed constant.
            check(page == UpdateKeys.INSTALL_PAGE_URL) { "pageUrl 非法" }
            val sha256 = intent.getStringExtra(EXTRA_SHA256)
            check(sha256 != null && sha256.isSha256Hex()) { "sha256 非法" }
            // Missing notes become an empty string.
            val notes = intent.getStringExtra(EXTRA_NOTES).orEmpty()
            return LatestRelease(
                versionCode = code,
                versionName = name,
                apkUrl = apk,
                pageUrl = page,
                notes = notes,
                sha256 = sha256,
            )
        }
    }
}
