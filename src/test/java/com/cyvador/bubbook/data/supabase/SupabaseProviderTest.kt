/*
 * Checks how SupabaseProvider.init chooses its backend from the URL and key system properties.
 * With a local plain-http address it uses those properties and passes over the URL and key cached
 * in the remote_config preferences. With an https address it takes the cached pair instead. Each
 * init call reads the properties set just before it. The @After clears both properties so later
 * tests in the same JVM do not start with them.
 */
package com.cyvador.bubbook.data.supabase

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SupabaseProviderTest {
    @After
    fun clearSetting() {
        System.clearProperty(SupabaseProvider.URL_PROPERTY)
        System.clearProperty(SupabaseProvider.ANON_KEY_PROPERTY)
    }

    @Test
    fun backendComesFromTheSettingAndALocalBackendIgnoresTheCachedRemoteConfig() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit writes the cached pair before returning, so both init calls below find it already
        // stored.
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
            .putString("url", "https://cached.example/").putString("anonKey", "cached-key").commit()
        System.setProperty(SupabaseProvider.URL_PROPERTY, "http://127.0.0.1:54321")
        System.setProperty(SupabaseProvider.ANON_KEY_PROPERTY, "stand-in-key")

        SupabaseProvider.init(context)
        assertEquals("http://127.0.0.1:54321", SupabaseProvider.baseUrl)
        assertEquals("stand-in-key", SupabaseProvider.anonKey)

        // An https built-in backend takes the cached remote config, its trailing '/' trimmed.
        System.setProperty(SupabaseProvider.URL_PROPERTY, "https://backend.example")
        SupabaseProvider.init(context)
        assertEquals("https://cached.example", SupabaseProvider.baseUrl)
        assertEquals("cached-key", SupabaseProvider.anonKey)
    }
}
