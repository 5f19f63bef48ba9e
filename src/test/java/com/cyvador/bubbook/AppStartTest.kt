package com.cyvador.bubbook

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.stubs.uncaughtInApp
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MyBabysitterApp on the cloud stand-in opens MainActivity on its first screen (README: Start). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = resetAppSingletons()

    @Test
    fun startsOnTheHomeScreen() {
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is MyBabysitterApp)
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        rule.onNodeWithTag("screen_home_timeline", useUnmergedTree = true).assertExists()
        assertEquals(emptyList<Throwable>(), uncaughtInApp)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
