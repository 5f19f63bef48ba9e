/*
 * Holds the process-wide Supabase client. The built-in backend is a setting, not an address in
 * code: the system properties `bubbook.backend.url` and `bubbook.backend.anonKey` (placeholders
 * by default). A cached remote config replaces it when the built-in URL is https. The auth session
 * is kept under SessionStorage's fixed key in a properties file in the app's files directory.
 */
package com.cyvador.bubbook.data.supabase

import android.content.Context
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsCodeVerifierCache
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import java.io.File
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SupabaseProvider {
    const val URL_PROPERTY = "bubbook.backend.url"
    const val ANON_KEY_PROPERTY = "bubbook.backend.anonKey"
    private const val SESSION_FILE = "supabase_session.properties"

    /** The built-in backend: from the settings above, else placeholders. */
    fun builtIn(): BackendConfig = BackendConfig(
        System.getProperty(URL_PROPERTY) ?: "https://backend.example",
        System.getProperty(ANON_KEY_PROPERTY) ?: "anon-key.example",
    )

    lateinit var client: SupabaseClient
        private set
    lateinit var baseUrl: String
        private set
    lateinit var anonKey: String
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        val appContext = context.applicationContext
        val builtIn = builtIn()
        val config = RemoteConfig.resolve(RemoteConfig.loadCached(appContext), builtIn)
        val settings = sessionSettings(File(appContext.filesDir, SESSION_FILE))
        SessionStorage.migrateToFixedKey(settings, config.url, builtIn.url)
        val switched = SessionStorage.needsBackendSwitchRefresh(settings, config.url)
        baseUrl = config.url
        anonKey = config.anonKey
        client = createSupabaseClient(config.url, config.anonKey) {
            install(Auth) {
                sessionManager = SettingsSessionManager(settings, SessionStorage.FIXED_SESSION_KEY)
                codeVerifierCache = SettingsCodeVerifierCache(settings, SettingsCodeVerifierCache.SETTINGS_KEY)
            }
            install(Postgrest)
            install(Storage)
        }
        if (!switched) {
            SessionStorage.markSessionBackendUrl(settings, config.url)
            return
        }
        // The stored session was issued through another backend URL: refresh it here first.
        val auth = client.auth
        scope.launch {
            runCatching {
                auth.awaitInitialization()
                auth.refreshCurrentSession()
            }.onSuccess { SessionStorage.markSessionBackendUrl(settings, config.url) }
        }
    }

    private fun sessionSettings(file: File): Settings {
        val properties = Properties()
        if (file.exists()) file.inputStream().use { properties.load(it) }
        return PropertiesSettings(properties) { changed ->
            synchronized(file) { file.outputStream().use { changed.store(it, null) } }
        }
    }
}
