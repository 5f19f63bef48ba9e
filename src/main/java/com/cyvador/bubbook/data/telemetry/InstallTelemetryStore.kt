/*
 * Keeps telemetry settings in a private SharedPreferences file: an on/off switch, a random install
 * ID, and the time and signature of the last successful report. The switch is mirrored in a lazily
 * created StateFlow that readers can observe. recordStore adapts the read and save functions to
 * the interface the reporter takes.
 */
package com.cyvador.bubbook.data.telemetry

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object InstallTelemetryStore {
    private const val PREFS_NAME = "install_telemetry"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_LAST_SUCCESS_AT_MS = "last_success_at_ms"
    private const val KEY_LAST_SIGNATURE = "last_signature"
    private val lock = Any()
    @Volatile
    private var enabledState: MutableStateFlow<Boolean>? = null

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Double-checked creation: the first check skips the lock, and the second check inside it
     * keeps two threads from making two flows. The flow starts from the stored value, or true if
     * none was stored.
     */
    private fun ensureEnabledFlow(context: Context): MutableStateFlow<Boolean> {
        enabledState?.let { return it }
        synchronized(lock) {
            enabledState?.let { return it }
            return MutableStateFlow(prefs(context).getBoolean(KEY_ENABLED, true)).also {
                enabledState = it
            }
        }
    }

    fun isEnabled(context: Context): Boolean = ensureEnabledFlow(context).value

    fun enabledFlow(context: Context): Flow<Boolean> = ensureEnabledFlow(context).asStateFlow()

    fun setEnabled(context: Context, enabled: Boolean) {
        // commit() writes synchronously, so the stored value is updated before the flow changes.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit()
        ensureEnabledFlow(context).value = enabled
    }

    fun getOrCreateInstallId(context: Context): String {
        val preferences = prefs(context)
        // A blank stored ID is treated as missing and replaced.
        preferences.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return synchronized(lock) {
            preferences.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }
                ?.let { return@synchronized it }
            // The lock and the re-check make concurrent first calls in this process return the
            // same ID.
            val installId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            preferences.edit().putString(KEY_INSTALL_ID, installId).commit()
            installId
        }
    }

    fun readReportRecord(context: Context): InstallTelemetryState {
        val preferences = prefs(context)
        return InstallTelemetryState(
            lastSuccessAtMs = if (preferences.contains(KEY_LAST_SUCCESS_AT_MS)) preferences.getLong(
                KEY_LAST_SUCCESS_AT_MS,
                0L
            ) else null,
            lastSignature = preferences.getString(KEY_LAST_SIGNATURE, null)
        )
    }

    fun saveReportRecord(context: Context, timeMs: Long, signature: String) {
        prefs(context).edit()
            .putLong(KEY_LAST_SUCCESS_AT_MS, timeMs)
            .putString(KEY_LAST_SIGNATURE, signature)
            .commit()
    }

    internal fun recordStore(context: Context): InstallTelemetryRecordStore {
        // The returned store holds the application context, not the context passed in.
        val appContext = context.applicationContext
        return object : InstallTelemetryRecordStore {
            override fun read(): InstallTelemetryState = readReportRecord(appContext)
            override fun save(timeMs: Long, signature: String) {
                saveReportRecord(appContext, timeMs, signature)
            }
        }
    }

    /**
     * Clears every key, then resets the cached flow to true so it matches the emptied file's
     * default.
     */
    internal fun clearForTest(context: Context) {
        prefs(context).edit().clear().commit()
        synchronized(lock) {
            enabledState?.value = true
        }
    }
}
