package com.cyvador.bubbook.ui.pocket

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.MyBabysitterApp
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.ui.soothe.SoothePlayer
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** The app under test (MyBabysitterApp). */
internal val app: Context get() = ApplicationProvider.getApplicationContext()

/** The room database the app itself opens. */
internal val db: BabyDatabase get() = BabyDatabase.getDatabase(app)

/** Saves a default baby for the local user through BabyRepository, as the baby form does. */
internal fun addBaby(): BabyEntity = runBlocking {
    val baby = BabyEntity(UUID.randomUUID(), currentLocalUserId(app), "Mia", "2025-01-02", 2, "", "#E07A5F", null, false, true)
    BabyRepository(app).save(baby, isNew = true)
    baby
}

/** Starts MainActivity (with [intent] when given). */
internal fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
    if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

/** Closes the activity and drops the process-wide singletons the next test would otherwise inherit. */
internal fun leaveApp(scenario: ActivityScenario<MainActivity>?) {
    scenario?.close()
    SoothePlayer.resetForTest()
    FormulaExpiryScheduler.resetForTest()
    resetAppSingletons()
}

internal fun ComposeTestRule.waitForTag(tag: String) = try {
    waitUntil(15_000) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    println(onAllNodes(isRoot()).printToString())
    throw AssertionError("no node tagged $tag", e)
}

internal fun ComposeTestRule.tap(tag: String) {
    waitForTag(tag)
    onAllNodesWithTag(tag, useUnmergedTree = true)[0].performClick()
    waitForIdle()
}

/** Waits until [read] (run on a blocking coroutine) returns non-null and gives it back. */
internal fun <T : Any> ComposeTestRule.awaitValue(read: suspend () -> T?): T {
    var value: T? = null
    waitUntil(15_000) { value = runBlocking { read() }; value != null }
    return value!!
}
