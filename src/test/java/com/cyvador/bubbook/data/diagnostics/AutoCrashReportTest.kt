package com.cyvador.bubbook.data.diagnostics

import android.app.Application
import com.cyvador.bubbook.data.telemetry.InstallTelemetryStore
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.appOnStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The automatic crash report (sent once per crash to the diagnostics bucket) and the local log files. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoCrashReportTest {
    @After fun leave() {
        CloudStandIn.stop()
        AppLog.resetForTest()
        Breadcrumbs.resetForTest()
        CrashStore.resetForTest()
    }

    @Test
    fun aCrashIsReportedOnceAndNotWhenTelemetryIsOff() = runBlocking {
        val app = appOnStandIn()
        CrashStore.install(app as Application)
        AppLog.resetForTest()
        AppLog.init(app)
        Breadcrumbs.init(app)
        InstallTelemetryStore.setEnabled(app, true)
        val crash = "java.lang.IllegalStateException: boom\n\tat com.cyvador.bubbook.X.y(X.kt:3)"
        assertTrue(AutoCrashReporter.reportOnce(app, crash = crash, exit = null, inRecovery = false))
        assertFalse(AutoCrashReporter.reportOnce(app, crash = crash, exit = null, inRecovery = false))
        InstallTelemetryStore.setEnabled(app, false)
        assertFalse(AutoCrashReporter.reportOnce(app, crash = crash.replace("boom", "bang"), exit = null, inRecovery = false))
    }

    @Test
    fun logRotatesPastItsLimitAndBreadcrumbsKeepTheLastFifty() {
        val app = appOnStandIn()
        AppLog.resetForTest()
        AppLog.init(app)
        val line = "x".repeat(1000)
        repeat(300) { AppLog.i("Test", "$it $line") }
        AppLog.i("Test", "last entry")
        AppLog.flush()
        assertTrue(File(app.filesDir, "logs/app.log.1").isFile)
        assertTrue(AppLog.readConcatenated().contains("last entry"))
        Breadcrumbs.resetForTest()
        Breadcrumbs.init(app)
        repeat(51) { Breadcrumbs.record("step$it") }
        val crumbs = Breadcrumbs.snapshotJson()
        assertFalse(crumbs.contains("\"step0\""))
        assertTrue(crumbs.contains("\"step50\""))
        assertEquals(50, Regex("step\\d+").findAll(crumbs).count())
    }
}
