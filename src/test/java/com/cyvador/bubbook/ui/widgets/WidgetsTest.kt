package com.cyvador.bubbook.ui.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.ActionCallbackBroadcastReceiver
import androidx.test.core.app.ActivityScenario
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.WidgetBindings
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.awaitTrue
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.reminders.seeTag
import com.cyvador.bubbook.ui.sleep.sleepTimer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The five home-screen widgets: taps as the launcher sends them (Glance's callback broadcast), configure, refresh. */
@RunWith(RobolectricTestRunner::class)
abstract class WidgetTaps {
    /** On a device androidx.startup's provider initialises WorkManager, where Glance runs widget sessions; Robolectric runs no such provider. */
    @Before fun workManager() = startWorkManager()

    /**
     * Runs after every test so the next one starts with no live timer session and fresh app
     * singletons. WorkManager is stopped last, after the state that sessions may touch is cleared.
     */
    @After fun reset() {
        TimerSessions.resetForTest()
        resetAppSingletons()
        stopWorkManager()
    }

    /**
     * This is a getter, not a stored value, so each use asks getDatabase again rather than keeping
     * a DAO across the resets in reset().
     */
    internal val traces get() = BabyDatabase.getDatabase(app()).traceDao()

    /** Signs in; [member] is the stand-in's purchase flag, which the app learns through sync. */
    internal fun signedInWithBaby(member: Boolean = true): BabyEntity = runBlocking {
        val userId = signInAs("w${UUID.randomUUID()}@example.com")
        CloudStandIn.backend.auth.user(userId)!!.member = member
        // Waits up to 15,000 ms until the app's data store names this user as current, so the
        // saves below are made for this account.
        awaitTrue(15_000, "account bound") { runBlocking { BabyDataStore.getCurrentUserId(app()) == userId } }
        val baby = BabyEntity(UUID.randomUUID(), "", "Mia", "2025-06-01", 2, "", "#E07A5F", null, false, true)
        BabyRepository(app()).save(baby, isNew = true)
        // This sync is how the app learns the member flag set above; the next line checks that the
        // local store now agrees.
        SyncEngine.get(app()).syncNow()
        assertEquals(member, MembershipStore.isMember(app(), userId))
        // Returns the copy read back from the repository, not the object built above; the !! fails
        // the test if the save stored nothing.
        BabyRepository(app()).getBabyById(baby.id)!!
    }

    /** The launcher puts a widget of [receiver] on the home screen; [baby] binds it as the configure page does. */
    internal fun placeWidget(receiver: Class<*>, baby: BabyEntity?): Int {
        // Ids come from a companion counter, so they never repeat while the JVM lives: the first
        // call gives 101, the next 102.
        val id = ++lastWidgetId
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app(), receiver) }
        // Registers the id with Robolectric's shadow manager as bound to the receiver's component,
        // so a widget id maps to that provider.
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(id, info)
        // With a null baby the widget stays unbound; the configure test relies on this.
        if (baby != null) runBlocking { WidgetBindings.set(app(), id, baby.id.toString()) }
        return id
    }

    /** A tap on a widget button: the broadcast Glance's PendingIntent delivers to its callback receiver. */
    internal fun tap(appWidgetId: Int, callback: Class<out ActionCallback>, vararg params: Pair<String, String>) {
        // Every parameter goes in as a string extra, keyed by its name.
        val bundle = Bundle().apply { params.forEach { (k, v) -> putString(k, v) } }
        // An explicit intent to the callback receiver, carrying the callback class name, the
        // widget id and the parameter bundle under the receiver's prefixed keys.
        app().sendBroadcast(
            Intent().setComponent(ComponentName(app(), ActionCallbackBroadcastReceiver::class.java))
                .putExtra("ActionCallbackBroadcastReceiver:callbackClass", callback.name)
                .putExtra("ActionCallbackBroadcastReceiver:appWidgetId", appWidgetId)
                .putExtra("ActionCallbackBroadcastReceiver:parameters", bundle),
        )
        // Idling the main looper delivers the broadcast before tap() returns. Work the callback
        // starts later is waited for by the callers.
        shadowOf(Looper.getMainLooper()).idle()
    }

    internal fun prefs(appWidgetId: Int) = runBlocking {
        // Maps the launcher's widget id to Glance's id and reads a fresh snapshot of that widget's
        // preferences on each call.
        readWidgetPrefs(app(), GlanceAppWidgetManager(app()).getGlanceIdBy(appWidgetId))
    }

    internal fun awaitPending(id: Int, kind: String): WidgetPendingState {
        // Polls until a pending entry of this kind exists. It then reads again for the value
        // returned, so the result comes from a second read.
        awaitTrue(what = "$kind pending") { readWidgetPending(prefs(id), kind) != null }
        return readWidgetPending(prefs(id), kind)!!
    }

    /** Taps confirm until [saved]: a tap while the gate still holds the pending tap's redraw is dropped, as on a device. */
    internal fun confirm(id: Int, kind: String, pendingId: String, saved: () -> Boolean) = awaitTrue(what = "$kind saved") {
        // Every round sends a new confirm for the same pending id. The 300 ms pause gives the save
        // time to land before saved() is checked, and a dropped tap just leads to another round.
        tap(id, ConfirmWidgetLogAction::class.java, "log_type" to kind, "pending_id" to pendingId)
        Thread.sleep(300)
        saved()
    }

    /**
     * The newest trace of that type for the baby, or null when there is none.
     */
    internal fun latest(baby: BabyEntity, type: String): TraceEntity? = runBlocking { traces.getLatestByBabyAndType(baby.id, type) }


    companion object {
        /**
         * Starts at 100, so the first placed widget gets id 101.
         */
        private var lastWidgetId = 100

        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}

/** The widgets' jobs but the bottle's, one JVM for the class. */
class WidgetsTest : WidgetTaps() {
    @Test
    fun diaperLogConfirmUndoThenLogsAgainAtOnce() {
        val baby = signedInWithBaby()
        val id = placeWidget(DiaperWidgetReceiver::class.java, baby)
        // The first tap only writes a pending entry; nothing is saved until the confirm.
        tap(id, LogDiaperPeeAction::class.java)
        val pending = awaitPending(id, "diaper")
        assertNull("the first tap only asks for a confirm", latest(baby, "diaper"))
        confirm(id, "diaper", pending.id) { latest(baby, "diaper") != null }
        val saved = latest(baby, "diaper")!!
        // The confirm banner must name the very trace just saved, matched by its id as text.
        awaitTrue(what = "confirm banner") { readWidgetConfirm(prefs(id), "diaper")?.traceId == saved.id.toString() }
        awaitTrue(what = "undone") {
            // Undo passes the saved trace's id under the pending_id parameter.
            tap(id, UndoDiaperLogAction::class.java, "pending_id" to saved.id.toString())
            Thread.sleep(300)
            // The row is still found after undo, with trashedAt set, so undo trashes rather than
            // deletes. The !! fails if the row is gone.
            runBlocking { traces.getById(saved.id)!!.trashedAt != null }
        }
        // Undo lifts the re-log cooldown: a new tap is taken (once the undo's redraw is done).
        awaitTrue(what = "logging again") {
            // Each round taps again after 200 ms until a new pending entry shows, since a tap made
            // during the undo's redraw can be dropped.
            tap(id, LogDiaperPeeAction::class.java)
            Thread.sleep(200)
            readWidgetPending(prefs(id), "diaper") != null
        }
    }

    @Test
    fun breastSleepAndComboToggles() {
        val baby = signedInWithBaby()
        val breast = placeWidget(BreastWidgetReceiver::class.java, baby)
        tap(breast, ToggleBreastLeftAction::class.java)
        awaitTrue(what = "left side running") { FeedTimer.state.value.runningSide == FeedSide.LEFT }
        // The running session is tied to the widget's bound baby.
        assertEquals(baby.id.toString(), FeedTimer.state.value.sessionBabyId)
        FeedTimer.reset() // one live timer at a time: the breast session would keep sleep from starting

        val sleep = placeWidget(SleepWidgetReceiver::class.java, baby)
        tap(sleep, ToggleSleepAction::class.java)
        awaitTrue(what = "sleep running") { sleepTimer.state.value.running }
        // Lets more than a second pass between starting and stopping the sleep timer.
        Thread.sleep(1_100)
        tap(sleep, ToggleSleepAction::class.java)
        awaitTrue(what = "sleep saved") { latest(baby, "sleep") != null }

        val combo = placeWidget(ComboWidgetReceiver::class.java, baby)
        tap(combo, ToggleComboFeedAction::class.java)
        awaitTrue(what = "feed tile switched") { prefs(combo)[comboFeedOverrideKey] != null }
        // Remembers the first override so the next wait can see a change. The wait passes whether
        // the second tap clears the key or sets another value.
        val first = prefs(combo)[comboFeedOverrideKey]
        tap(combo, ToggleComboFeedAction::class.java)
        awaitTrue(what = "feed tile switched back") { prefs(combo)[comboFeedOverrideKey] != first }
    }

    /** One live timer at a time: a sleep tap while the breast timer runs opens that running feed in the app instead. */
    @Test
    fun sleepTapWhileTheBreastTimerRunsOpensTheBreastForm() {
        val baby = signedInWithBaby()
        tap(placeWidget(BreastWidgetReceiver::class.java, baby), ToggleBreastLeftAction::class.java)
        awaitTrue(what = "left side running") { FeedTimer.state.value.runningSide == FeedSide.LEFT }
        tap(placeWidget(SleepWidgetReceiver::class.java, baby), ToggleSleepAction::class.java)
        // peekNextStartedActivity looks without consuming; nextStartedActivity on the next line
        // removes the intent from Robolectric's queue.
        awaitTrue(what = "app opened") { shadowOf(app()).peekNextStartedActivity() != null }
        val opened = shadowOf(app()).nextStartedActivity
        assertEquals("breast", opened.getStringExtra("open_record"))
        // The refused sleep tap must not have started the sleep timer.
        assertEquals(false, sleepTimer.state.value.running)
        // Opens the started intent in the app and expects the breast form's left toggle to be
        // shown.
        AppDriver(opened).use { it.seeTag("action_breast_toggle_left") }
    }

    @Test
    fun gatesSendSignedOutAndNonMemberTapsToTheApp() {
        val baby = signedInWithBaby(member = false)
        val id = placeWidget(DiaperWidgetReceiver::class.java, baby)
        tap(id, LogDiaperPeeAction::class.java)
        awaitTrue(what = "app opened") { shadowOf(app()).peekNextStartedActivity() != null }
        // Consuming this start matters: the later wait then sees only the activity started after
        // sign-out.
        assertEquals(MainActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        // The refused tap leaves no pending entry behind.
        assertNull(readWidgetPending(prefs(id), "diaper"))

        runBlocking { com.cyvador.bubbook.data.auth.AuthRepository().signOut() }
        // The same tap again after sign-out must also go to the app and log nothing.
        tap(id, LogDiaperPeeAction::class.java)
        awaitTrue(what = "app opened when signed out") { shadowOf(app()).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        assertNull(readWidgetPending(prefs(id), "diaper"))
    }

    @Test
    fun configureBindsTheOnlyBabyAndRefreshesTheWidget() {
        val baby = signedInWithBaby()
        // Placed unbound, so only the configure page can bind it.
        val id = placeWidget(DiaperWidgetReceiver::class.java, null)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app(), WidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launchActivityForResult<WidgetConfigureActivity>(intent).use { scenario ->
            awaitTrue(what = "configured") { runBlocking { WidgetBindings.get(app(), id) } == baby.id.toString() }
            // Polls isFinishing through onActivity, because the activity is only reachable on its
            // own thread.
            awaitTrue(what = "configure page closed") { var done = false; scenario.onActivity { done = it.isFinishing }; done }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        // The widget is redrawn at once for the bound baby (each refresh stamps its tick).
        awaitTrue(what = "refreshed") { prefs(id)[widgetTickKey] != null }
    }
}

/** The bottle widget, in a JVM of its own (after the breast, sleep and combo taps its log tap was refused for the rest of that JVM on CI). */
class WidgetBottleTest : WidgetTaps() {
    @Test
    fun bottleStepsItsDraftCancelsAndLogsTheSteppedAmount() {
        val baby = signedInWithBaby()
        val id = placeWidget(BottleWidgetReceiver::class.java, baby)
        tap(id, LogBottleAction::class.java)
        // The first pending entry carries the draft amount the later step is measured against.
        val first = awaitPending(id, "bottle")
        // Cancels using the pending entry's own id; the wait below checks the entry is cleared.
        tap(id, CancelWidgetLogAction::class.java, "log_type" to "bottle", "pending_id" to first.id)
        awaitTrue(what = "cancelled") { readWidgetPending(prefs(id), "bottle") == null }
        tap(id, StepBottlePlusAction::class.java)
        // One plus step adds 10 ml to the draft: a pending amount of 120 would become a draft of
        // 130.
        awaitTrue(what = "stepped draft") { readBottleDraft(prefs(id)).ml == first.ml!! + 10 }
        // Taps within the re-log debounce of the cancelled tap are dropped, as on a device.
        awaitTrue(40_000, "stepped pending") {
            tap(id, LogBottleAction::class.java)
            runCatching { awaitTrue(2_000) { readWidgetPending(prefs(id), "bottle") != null } }.isSuccess
        }
        val stepped = readWidgetPending(prefs(id), "bottle")!!
        // The new pending entry must carry the stepped draft, not the first amount.
        assertEquals(first.ml!! + 10, stepped.ml)
        confirm(id, "bottle", stepped.id) { latest(baby, "bottle") != null }
        // The cast fails the test if the codec decodes a bottle record into another type. The
        // saved amount must equal the stepped one.
        val data = RecordDataCodec.decode("bottle", latest(baby, "bottle")!!.recordData) as BottleRecordData
        assertEquals(first.ml!! + 10, data.amountMl)
    }
}
