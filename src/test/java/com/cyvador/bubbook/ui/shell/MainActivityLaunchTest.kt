/*
 * Starts MainActivity the way the system would, through ActivityScenario with a chosen intent,
 * then waits on Compose semantics tags to see which page opens. createEmptyComposeRule does not
 * launch anything, so each test calls launch itself, either with the default intent or with a VIEW
 * link. After each test the scenario is closed, resetAppSingletons runs and BabyDatabase.wipeLocal
 * clears local data.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.MyBabysitterApp
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.diagnostics.StartupCrashGuard
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.stubs.uncaughtInApp
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity as the system starts it: the crash-recovery choice, and a launch intent (payment return link) to its route. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    /**
     * An empty compose rule attaches to whichever activity the test launches, which lets each test
     * pick its own launch intent.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * This is a getter, so the application context is fetched again on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MyBabysitterApp>()
    /**
     * Stays null until launch runs; stopApp's safe call skips close when no activity was started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stopApp() {
        scenario?.close()
        resetAppSingletons()
        BabyDatabase.wipeLocal(app)
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        // setClass makes MainActivity the target even for a VIEW intent built only from an action
        // and a URI, so the link goes straight to it.
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    /**
     * Fails the test if no matching node appears within 10 seconds.
     */
    private fun await(matcher: SemanticsMatcher) = rule.waitUntilAtLeastOneExists(matcher, 10_000)

    @Test
    fun twoStartupCrashesShowTheRecoveryPageThenTheAppStartsNormally() {
        // Two starts that each crashed within their first seconds, through the app's crash handler.
        repeat(2) {
            // Each of the two rounds records an app start and then passes an exception to the
            // installed default handler, so two starts end in a crash.
            StartupCrashGuard.onAppStart(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("startup"))
        }
        // Empties uncaughtInApp after the two exceptions were raised on purpose above.
        uncaughtInApp.clear()
        launch()
        await(hasTestTag("screen_crash_recovery"))
        rule.click("action_crash_recovery_continue")
        await(hasTestTag("screen_home_timeline"))
        // Once continue is chosen and the home timeline shows, shouldShowRecovery must return
        // false.
        assertFalse(StartupCrashGuard.shouldShowRecovery(app))
    }

    @Test
    fun paymentReturnOpensMembership() {
        // An https VIEW link; the test passes only if the membership screen appears within 10
        // seconds.
        launch(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/pay-return")))
        await(hasTestTag("screen_membership"))
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
