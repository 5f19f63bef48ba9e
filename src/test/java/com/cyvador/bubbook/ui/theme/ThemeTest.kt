/*
 * Checks that MyBabysitterTheme follows AppearanceStore. A probe composable captures
 * LocalAppPalette and LocalReducedMotion from inside the theme, and the test compares them after
 * each change to the store. The second change is polled with waitUntil, so the theme must also
 * react while it is already composed.
 */
package com.cyvador.bubbook.ui.theme

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.AppearanceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest : ComposableTest() {
    @Test
    fun themeFollowsAppearanceChoiceAndReducedMotion() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // The store is written before setContent, so the first composition already sees Dark mode
        // and reduced motion.
        runBlocking {
            AppearanceStore.setMode(ctx, AppearanceMode.Dark)
            AppearanceStore.setReduceMotion(ctx, true)
        }
        // Written from inside composition and read by the test; they stay null until the probe
        // composes.
        var palette: AppPalette? = null
        var reduced: Boolean? = null
        val probe: @Composable () -> Unit = {
            palette = LocalAppPalette.current
            reduced = LocalReducedMotion.current
        }
        rule.setContent { MyBabysitterTheme(probe) }
        rule.waitForIdle()
        assertEquals(NightPalette, palette)
        assertEquals(true, reduced)

        runBlocking {
            AppearanceStore.setMode(ctx, AppearanceMode.Light)
            AppearanceStore.setReduceMotion(ctx, false)
        }
        // Both values must change together within 5 seconds.
        rule.waitUntil(5_000) { palette == DayPalette && reduced == false }
    }
}
