/*
 * Sends an anonymous install report in the background when telemetry is enabled. trigger launches
 * reportOnce on a shared IO scope. reportOnce settles the auth session, waiting up to three
 * seconds while it initializes, and derives session and membership flags. It then buckets the
 * count of active traces and builds a snapshot. The reporter uses the record store to decide
 * whether to send it to the cloud backend. Failures are logged and dropped, but cancellation
 * propagates.
 */
package com.cyvador.bubbook.data.telemetry

import android.content.Context
import android.os.Build
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal object InstallTelemetry {
    private const val TAG = "InstallTelemetry"
    private const val SESSION_WAIT_MS = 3_000L
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later triggers can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val reporter = InstallTelemetryReporter()

    fun trigger(context: Context, cloud: CloudBackend = SupabaseBackend) {
        // The application context outlives the launched coroutine without holding on to an
        // Activity.
        val appContext = context.applicationContext
        // Checked here to skip launching at all, and checked again before reporting because the
        // setting may change in between.
        if (!InstallTelemetryStore.isEnabled(appContext)) return
        scope.launch {
            reportOnce(appContext, cloud)
        }
    }

    private suspend fun reportOnce(context: Context, cloud: CloudBackend) {
        try {
            val auth = AuthRepository()
            val sessionStatus = resolveSessionStatus(auth)
            val sessionReady: Boolean
            val isMember: Boolean
            when (sessionStatus) {
                is SessionState.Authenticated -> {
                    // An authenticated state with no usable user id abandons this report rather
                    // than sending sessionReady false.
                    val userId = auth.awaitUsableSessionUserId() ?: return
                    sessionReady = true
                    isMember = MembershipStore.isMember(context, userId)
                }
                is SessionState.NotAuthenticated -> {
                    sessionReady = false
                    isMember = false
                }
                // Initializing (including a timed-out wait) and RefreshFailure give no reliable
                // session flags, so nothing is reported.
                SessionState.Initializing, SessionState.RefreshFailure -> return
            }
            // Only the bucket leaves the device; for example, 12 active traces become "10+".
            val usageCount = BabyDatabase.getDatabase(context).traceDao().countAllActive().toInt()
            val snapshot = InstallTelemetrySnapshot(
                installId = InstallTelemetryStore.getOrCreateInstallId(context),
                channel = channelForFlavor("cn"),
                osVersion = Build.VERSION.RELEASE.orEmpty().ifBlank { "SDK-${Build.VERSION.SDK_INT}" },
                appVersion = "0.1.896",
                usageBucket = usageBucket(usageCount),
                signedIn = sessionReady,
                isMember = isMember
            )
            reporter.reportIfNeeded(
                enabled = InstallTelemetryStore.isEnabled(context),
                isRelease = true,
                snapshot = snapshot,
                nowMs = System.currentTimeMillis(),
                stateStore = InstallTelemetryStore.recordStore(context),
                cloud = cloud,
                onError = { AppLog.i(TAG, "匿名安装统计上报跳过: ${it.javaClass.simpleName}") }
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            AppLog.i(TAG, "匿名安装统计跳过: ${e.javaClass.simpleName}")
        }
    }

    // Waits briefly for the session to leave the initializing state; stays Initializing on timeout.
    private suspend fun resolveSessionStatus(auth: AuthRepository): SessionState {
        // Returns the current value without suspending when it is already settled.
        val status = auth.sessionStatus.value
        if (status !is SessionState.Initializing) return status
        return withTimeoutOrNull(SESSION_WAIT_MS) {
            auth.sessionStatus.first { it !is SessionState.Initializing }
        } ?: SessionState.Initializing
    }
}
