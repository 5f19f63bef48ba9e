package com.cyvador.bubbook.data.supabase

import com.russhwolf.settings.Settings

/**
 * Keeps the auth session under one fixed key instead of one key per backend URL, and records which backend URL
 * the stored session belongs to.
 */
object SessionStorage {
    const val FIXED_SESSION_KEY = "bubbook-auth-session"
    const val SESSION_BACKEND_URL_KEY = "bubbook-auth-session-url"

    private const val LEGACY_PREFIX = ""
    private const val LEGACY_SUFFIX = "-session"

    /** The legacy per-backend session key for [url]. */
    fun legacySessionKey(url: String): String =
        "$LEGACY_PREFIX${normalizeUrl(url).substringAfter("//").replace('/', '-').replace('.', '-')}$LEGACY_SUFFIX"

    /**
     * Moves any per-backend session left by older builds under [FIXED_SESSION_KEY] and drops the legacy keys.
     *
     * When the fixed key is empty, candidates are tried in order: the current URL's legacy key, the built-in URL's
     * legacy key, any other legacy-shaped key (sorted), then the plain `"session"` key. The first non-blank one wins.
     */
    fun migrateToFixedKey(settings: Settings, currentUrl: String, builtInUrl: String) {
        val liveUrl = normalizeUrl(currentUrl)
        val liveKey = legacySessionKey(liveUrl)
        val legacySources = buildList {
            add(liveKey to liveUrl)
            val builtInKey = legacySessionKey(builtInUrl)
            val normalizedBuiltIn = normalizeUrl(builtInUrl)
            if (builtInKey != liveKey) add(builtInKey to normalizedBuiltIn)
            // Any other legacy-shaped key, with no known backend URL.
            settings.keys
                .filter { it != builtInKey && it != liveKey && it.isLegacyKey() }
                .sorted()
                .forEach { add(it to "") }
            add("session" to "")
        }

        val existing = settings.getStringOrNull(FIXED_SESSION_KEY)?.takeIf { it.isNotBlank() }
        val migrated = if (existing != null) null else legacySources.firstNotNullOfOrNull { (key, url) ->
            settings.getStringOrNull(key)?.takeIf { it.isNotBlank() }?.let { session -> Triple(key, session, url) }
        }
        if (migrated != null) {
            val (_, session, sourceUrl) = migrated
            settings.putString(FIXED_SESSION_KEY, session)
            // Only record the source URL when no backend URL has been recorded yet.
            if (settings.getStringOrNull(SESSION_BACKEND_URL_KEY).isNullOrBlank()) {
                settings.putString(SESSION_BACKEND_URL_KEY, sourceUrl)
            }
        }
        // Clear every legacy-shaped key, not only the sources read above.
        settings.keys.filter { it.isLegacyKey() || it == "session" }.forEach { settings.remove(it) }
    }

    /** True when a session is stored and was recorded for a backend URL other than [currentUrl]. */
    fun needsBackendSwitchRefresh(settings: Settings, currentUrl: String): Boolean {
        if (settings.getStringOrNull(FIXED_SESSION_KEY).isNullOrBlank()) return false
        val recordedUrl = settings.getStringOrNull(SESSION_BACKEND_URL_KEY) ?: return false
        return normalizeUrl(recordedUrl) != normalizeUrl(currentUrl)
    }

    fun markSessionBackendUrl(settings: Settings, currentUrl: String) {
        settings.putString(SESSION_BACKEND_URL_KEY, normalizeUrl(currentUrl))
    }

    fun clearSessionBackendUrl(settings: Settings) {
        settings.remove(SESSION_BACKEND_URL_KEY)
    }

    // The fixed key also ends with the legacy suffix, so it is excluded explicitly.
    private fun String.isLegacyKey(): Boolean =
        this != FIXED_SESSION_KEY && startsWith(LEGACY_PREFIX) && endsWith(LEGACY_SUFFIX)

    private fun normalizeUrl(url: String): String = url.trim().trimEnd('/')
}
