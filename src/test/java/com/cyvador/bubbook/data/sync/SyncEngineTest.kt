/*
 * Runs SyncEngine against an address where nothing answers, so the device stays signed out. The
 * first test shows that a signed-out run returns false and leaves the error, login-prompt and
 * syncing flags clear. The second starts four withExclusiveSync sections and one syncNow on the IO
 * pool. It records the peak number of sections running at once and checks that no two overlapped.
 */
package com.cyvador.bubbook.data.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signedOutBackend() = useSignedOutBackend(context)

    @After
    fun reset() = leaveSignedOutBackend(context)

    @Test
    fun signedOutSyncDoesNothingAndShowsNoError() = runBlocking {
        val engine = SyncEngine.get(context)
        engine.requestSync()
        assertFalse(engine.syncNow())
        assertNull(engine.lastError.value)
        assertFalse(engine.lastErrorOpensLogin.value)
        assertFalse(engine.isSyncing.value)
    }

    @Test
    fun exclusiveSectionsAndSyncRunsNeverOverlap() = runBlocking {
        val engine = SyncEngine.get(context)
        val inside = AtomicInteger()
        val most = AtomicInteger()
        val sections = (1..4).map {
            async(Dispatchers.IO) {
                engine.withExclusiveSync {
                    // most keeps the highest count of sections inside at the same time. Any
                    // overlap would raise it to 2 or more.
                    most.accumulateAndGet(inside.incrementAndGet(), ::maxOf)
                    delay(30)
                    inside.decrementAndGet()
                }
            }
        }
        // Started after the four sections; signed out, this run returns false.
        val run = async(Dispatchers.IO) { engine.syncNow() }
        sections.awaitAll()
        assertFalse(run.await())
        assertEquals(1, most.get())
    }
}
