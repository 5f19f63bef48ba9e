package com.cyvador.bubbook.ui.share

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RenderNode
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.stats.StatsJobsTest
import com.cyvador.bubbook.ui.stats.awaitLaidOut
import com.cyvador.bubbook.ui.stats.settle
import com.cyvador.bubbook.ui.stats.tap
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** The share poster: opened from the stats header, a tab switched, and sent through the share sheet. */
@RunWith(RobolectricTestRunner::class)
class ShareCardJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun stopApp() {
        resetAppSingletons()
        kotlin.concurrent.thread { BabyDatabase.getDatabase(context).clearAllTables() }.join()
    }

    private fun AppDriver.openPoster() {
        tap("tab_stats")
        awaitLaidOut("screen_stats_today_bottle") // the deck is built from the loaded summary
        tap("action_stats_share")
        awaitLaidOut("screen_share_card")
    }

    @Test
    fun posterOpensFromStatsOnTheChosenTab() {
        StatsJobsTest.seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.openPoster()
            app.tap("tab_share_week")
            app.settle("week poster") { app.tagged("share_card_poster") != null && app.texts().any { "–" in it } }
        }
    }

    /** A photo picked from the gallery becomes the Today poster's photo (native graphics decode it as a device does). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedPhotoIsSetOnThePoster() {
        ShadowBuild.setFingerprint("bubbook/test/device") // before the sandbox's first layer (see the PNG test below)
        StatsJobsTest.seedBabyWithRecords(context)
        val photo = File(context.cacheDir, "poster.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        AppDriver().use { app ->
            app.openPoster()
            app.tap("chip_share_photo")
            app.scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            val change = context.getString(R.string.share_chip_change_photo)
            app.settle("the photo set") { change in app.textsIn("chip_share_photo") }
            app.tap("chip_share_photo")
            app.awaitLaidOut("action_share_photo_remove")
        }
    }

    /** Every window's root view (the activity, dialogs, popups). */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** Draws [view] as a device frame does: into a display list (a hardware canvas), where layers record. */
    private fun drawFrame(view: View) {
        if (view.width <= 0 || view.height <= 0) return
        val node = RenderNode("frame").apply { setPosition(0, 0, view.width, view.height) }
        try { view.draw(node.beginRecording(view.width, view.height)) } finally { node.endRecording() }
        node.discardDisplayList()
    }

    /*
     * The PNG is read from the poster's GraphicsLayer after two frames, and the layer records only when the poster
     * draws: Robolectric lays out but never draws, so each window is drawn at every traversal (pre-draw) here.
     * Compose snapshots a layer through a software canvas when Build.FINGERPRINT is "robolectric" (LayerManager),
     * and a software canvas can't draw a RenderNode; with native graphics the device path (a Picture made into a
     * hardware bitmap) works, so the fingerprint is changed before the app's first layer (the sandbox of this
     * graphics mode must not have drawn Compose before).
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun posterIsSentAsAPngThroughTheChooser() {
        ShadowBuild.setFingerprint("bubbook/test/device")
        StatsJobsTest.seedBabyWithRecords(context)
        AppDriver().use { app ->
            app.openPoster()
            val frames = ViewTreeObserver.OnPreDrawListener { windows().forEach(::drawFrame); true }
            windows().forEach { it.viewTreeObserver.addOnPreDrawListener(frames) }
            windows().forEach(::drawFrame)
            app.tap("action_share_send")
            val shadowApp = shadowOf(context as Application)
            app.await("share chooser") { windows().forEach(::drawFrame); shadowApp.peekNextStartedActivity() != null }
            val chooser = shadowApp.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("image/png", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
