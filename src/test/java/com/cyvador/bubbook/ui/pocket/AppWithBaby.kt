package com.cyvador.bubbook.ui.pocket

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.soothe.SoothePlayer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.annotation.Config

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

/** Closes the app (an AppDriver or a scenario) and drops the process-wide singletons the next test would otherwise inherit. */
internal fun leaveApp(app: AutoCloseable?) {
    app?.close()
    SoothePlayer.resetForTest()
    FormulaExpiryScheduler.resetForTest()
    resetAppSingletons()
}

/** Waits, frame by frame, until [read] returns non-null and gives it back. */
internal fun <T : Any> AppDriver.awaitValue(what: String = "a stored value", read: suspend () -> T?): T {
    var value: T? = null
    await(what) { value = runBlocking { read() }; value != null }
    return value!!
}

/** A class of app tests on a tall screen, each with the default baby saved before the app starts (with [launch]). */
@Config(qualifiers = "w400dp-h1600dp")
abstract class AppWithBabyTest {
    internal var ui: AppDriver? = null
    lateinit var baby: BabyEntity

    @Before fun addTheBaby() {
        baby = addBaby()
    }

    @After fun stopApp() = leaveApp(ui)

    /** Starts the app (with [intent]); the @After closes it. */
    internal fun launch(intent: Intent? = null): AppDriver = AppDriver(intent).also { ui = it }

    /** Starts the app, clicks through [taps] and waits for [shown], the page they open. */
    internal fun launchTo(vararg taps: String, shown: String): AppDriver = launch().also { app ->
        taps.forEach(app::click)
        app.awaitTag(shown)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
