/*
 * Sends an install heartbeat RPC when shouldReport allows it, then saves the time and the
 * snapshot's signature through the record store for later checks. The Mutex makes the read, the
 * send and the save run as one unit for each reporter instance.
 */
package com.cyvador.bubbook.data.telemetry

import com.cyvador.bubbook.data.cloud.CloudBackend
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlin.reflect.typeOf

class InstallTelemetryReporter {
    /**
     * Held for the whole call, so two concurrent calls on this instance cannot both read the same
     * old record and both send.
     */
    private val mutex = Mutex()

    suspend fun reportIfNeeded(
        enabled: Boolean,
        isRelease: Boolean,
        snapshot: InstallTelemetrySnapshot,
        nowMs: Long,
        stateStore: InstallTelemetryRecordStore,
        cloud: CloudBackend,
        onError: (Exception) -> Unit = {}
    ): Boolean = mutex.withLock {
        val previous = stateStore.read()
        if (!shouldReport(enabled, isRelease, snapshot, previous, nowMs)) return@withLock false
        val params = InstallHeartbeatParams(
            installId = snapshot.installId,
            channel = snapshot.channel,
            platform = "android",
            osVersion = snapshot.osVersion.trim().ifEmpty { "unknown" }.take(32),
            appVersion = snapshot.appVersion.trim().ifEmpty { "unknown" }.take(32),
            usageBucket = snapshot.usageBucket
        )
        try {
            // Encode with the backend's codec, then re-parse as a JSON object for the RPC payload.
            val encoded = cloud.codec.encode(typeOf<InstallHeartbeatParams>(), params)
            cloud.rpc(
                "report_install_heartbeat",
                Json.decodeFromString<JsonElement>(encoded).jsonObject
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
            return@withLock false
        }
        // The record is saved only after the RPC succeeds, so a failed send leaves the old record
        // in place.
        return@withLock try {
            stateStore.save(nowMs, snapshot.signature())
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
            false
        }
    }
}

@Serializable
internal data class InstallHeartbeatParams(
    @SerialName("p_install_id") val installId: String,
    @SerialName("p_channel") val channel: String,
    @SerialName("p_platform") val platform: String,
    @SerialName("p_os_version") val osVersion: String,
    @SerialName("p_app_version") val appVersion: String,
    @SerialName("p_usage_bucket") val usageBucket: String,
)
