/*
 * Runs home's pull-to-refresh end to end on Robolectric. pullDown sends raw MotionEvents to the
 * activity's decor view, so the timeline's own gesture handling sees a finger drag. The first test
 * signs in, grants membership and syncs once so the device holds the cloud baby. It then writes a
 * bottle straight to the cloud and expects the pull to store it in the local TraceRepository and
 * show the success text. The second test has only a local baby and no account, and expects the
 * membership prompt instead. standInForApp is installed once for the class; each test starts
 * WorkManager and clears app singletons afterwards.
 */
package com.cyvador.bubbook.ui.home

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.encode
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.SyncMappers
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.createBaby
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.stats.awaitLaidOut
import com.cyvador.bubbook.ui.stats.settle
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pull-to-refresh on home: the finger's drag on the timeline, the sync it runs, and the message it leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PullRefreshTest {
    /**
     * The tests seed the cloud baby and the cloud trace through this backend, using only the calls
     * of the CloudBackend interface.
     */
    private val cloud: CloudBackend = SupabaseBackend

    @Before fun workManager() = startWorkManager()

    /**
     * Runs after every test, so the next test builds its own singletons and starts its own
     * WorkManager.
     */
    @After fun reset() {
        resetAppSingletons()
        stopWorkManager()
    }

    /** Drags the home timeline down past the threshold, frame by frame, and lets go (the refresh gesture). */
    private fun AppDriver.pullDown() {
        // Waits until the timeline is laid out and reads its window bounds; the drag starts at its
        // horizontal centre, 20 px below its top edge.
        val from = awaitLaidOut("screen_home_timeline").boundsInWindow
        var root: View? = null
        // The decor view is the root of the window's view tree, so dispatching there routes each
        // event the way a real touch would.
        scenario.onActivity { root = it.window.decorView }
        val x = from.center.x
        val y = from.top + 20f
        // Every event shares this down time, which marks them all as one gesture.
        val down = SystemClock.uptimeMillis()
        // Obtains one event at the current uptime, dispatches it, recycles it, then idles 16 ms
        // (about one frame) so the UI reacts before the next move.
        fun send(action: Int, dy: Float) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + dy, 0)
            root!!.dispatchTouchEvent(event)
            event.recycle()
            idle(16)
        }
        send(MotionEvent.ACTION_DOWN, 0f)
        (1..24).forEach { send(MotionEvent.ACTION_MOVE, it * 25f) }
        // The 24 moves of 25 px before this end at 24 × 25 = 600 px below the start, and the
        // release is reported at that same spot.
        send(MotionEvent.ACTION_UP, 600f)
    }

    @Test
    fun pullBringsARecordAnotherDeviceAddedAndSaysSo() {
        val babyId = runBlocking {
            // Setup runs inside runBlocking because sign-in, createBaby and syncNow suspend; the
            // block returns the cloud baby's id as a UUID.
            val me = signInAs("pull@refresh.example")
            // Family sync is a membership feature; the stand-in sells none, so the test grants it.
            CloudStandIn.backend.auth.user(me)!!.member = true
            // createBaby returns the cloud row; its string id is parsed so the trace below points
            // at the same baby.
            val id = UUID.fromString(cloud.createBaby().id)
            // This device already holds the family's baby (its last sync).
            SyncEngine.get(app()).syncNow()
            id
        }
        AppDriver().use { app ->
            app.settle("the cloud baby on home", 30_000) { app.texts().any { "Mia" in it } }
            // Another parent's phone logs a bottle straight to the cloud.
            val now = System.currentTimeMillis()
            // The trace gets a fresh random UUID, so finding that id locally later can only come
            // from the pull.
            val trace = TraceEntity(UUID.randomUUID(), babyId, "bottle", now, RecordDataCodec.encode(BottleRecordData("母乳", 90, now, now)), "from dad's phone", "")
            // The upsert runs on its own thread and join blocks until it finishes, so the row is
            // in the cloud before the drag starts.
            kotlin.concurrent.thread {
                // SyncMappers.traceToCloud builds the cloud row, encode turns it into JSON, and it
                // is sent as a one-element array.
                runBlocking { cloud.upsert("traces", JsonArray(listOf(cloud.encode(SyncMappers.traceToCloud(trace, ""))))) }
            }.join()
            app.pullDown()
            // Polls for up to 30 s until the trace is stored locally by id; only then is the
            // success text awaited.
            app.settle("the pulled record", 30_000) { runBlocking { TraceRepository(app()).getTrace(trace.id) } != null }
            app.awaitText("Synced latest data")
        }
    }

    @Test
    fun pullWhileSignedOutOffersMembershipInsteadOfSyncing() {
        // Only a local baby is saved and nobody signs in, so the pull has no account to sync with.
        addBaby()
        AppDriver().use { app ->
            app.settle("the baby on home") { app.texts().any { "Mia" in it } }
            app.pullDown()
            // Expects the prompt text, and then the button that leads to membership, in place of a
            // sync.
            app.awaitText("Sign in with membership to sync with family")
            app.awaitLaidOut("action_home_go_membership")
        }
    }

    companion object {
        /**
         * Installs standInForApp once before any test in the class; leave removes it after the
         * last test.
         */
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
