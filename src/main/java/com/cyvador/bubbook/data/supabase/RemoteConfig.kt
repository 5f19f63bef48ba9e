package com.cyvador.bubbook.data.supabase

import android.content.Context
import com.cyvador.bubbook.data.diagnostics.AppLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Remote override for the Supabase backend, published as a JSON file at [CONFIG_URL]:
 *
 *   { "url": "https://...", "anonKey": "..." }
 *
 * - The last successfully fetched config is cached in SharedPreferences and read back by [loadCached].
 * - [refresh] fetches the file in the background and logs any failure, leaving the cache untouched.
 *
 * Every value is validated before it is trusted: only non-blank values with an `https://` URL are accepted.
 */
object RemoteConfig {
    /** Public config file. */
    const val CONFIG_URL = "https://app-config.example/config.json"

    private const val PREFS = "remote_config"
    private const val KEY_URL = "url"
    private const val KEY_ANON = "anonKey"
    private const val TAG = "RemoteConfig"

    /** Validates raw values into a usable [BackendConfig], or null if anything is blank or not an https URL. */
    fun valid(url: String?, anonKey: String?): BackendConfig? {
        val u = url?.trim().orEmpty()
        val k = anonKey?.trim().orEmpty()
        if (u.isEmpty() || k.isEmpty() || !u.startsWith("https://")) return null
        return BackendConfig(u.trimEnd('/'), k)
    }

    /** Parses the JSON config body, or null if it is malformed or missing valid values. */
    fun parse(raw: String): BackendConfig? = try {
        val obj = Json.parseToJsonElement(raw).jsonObject
        valid(
            obj["url"]?.jsonPrimitive?.contentOrNull,
            obj["anonKey"]?.jsonPrimitive?.contentOrNull,
        )
    } catch (e: Exception) {
        null
    }

    /** Uses the cached config when there is one and the built-in URL is https; otherwise the built-in config. */
    fun resolve(cached: BackendConfig?, builtIn: BackendConfig): BackendConfig =
        if (builtIn.url.startsWith("https://") && cached != null) cached else builtIn

    fun loadCached(context: Context): BackendConfig? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return valid(prefs.getString(KEY_URL, null), prefs.getString(KEY_ANON, null))
    }

    /** Best-effort refresh of the cached config. A failed fetch or invalid body leaves the cache as is. */
    suspend fun refresh(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(CONFIG_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.useCaches = false
                val body = try {
                    if (connection.responseCode !in 200..299) return@withContext
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val config = parse(body) ?: return@withContext
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_URL, config.url)
                    .putString(KEY_ANON, config.anonKey)
                    .apply()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keep the cache; only log the failure type.
                AppLog.i(TAG, e.javaClass.simpleName)
            }
        }
    }
}
