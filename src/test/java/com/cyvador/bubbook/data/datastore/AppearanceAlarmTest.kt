package com.cyvador.bubbook.data.datastore

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.time.ZoneId

/** The day/night boundary alarm: boot re-arms it at the next boundary in Schedule mode, and only then. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppearanceAlarmTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bootArmsTheNextBoundaryOnlyInScheduleMode() = runBlocking {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AppearanceStore.clearForTest(app)
        AppearanceStore.setWindow(app, 7 * 60, 19 * 60)
        AppearanceStore.setMode(app, AppearanceMode.Schedule)
        boot()
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)
        val at = java.time.Instant.ofEpochMilli(alarm!!.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalTime()
        assertEquals(0, at.minute)
        assertEquals(true, at.hour == 7 || at.hour == 19)
        AppearanceStore.setMode(app, AppearanceMode.Light)
        boot()
        assertNull(alarms.peekNextScheduledAlarm())
        AppearanceStore.clearForTest(app)
    }

    @Test
    fun boundaryKeepsTheWallClockMinuteAcrossADaylightSavingChange() {
        val zone = ZoneId.of("Europe/Berlin")
        val spring = LocalDate.of(2026, 3, 29).atStartOfDay(zone).toInstant().toEpochMilli() + 60_000
        val next = nextAppearanceBoundaryMillis(spring, 7 * 60, 19 * 60, zone)
        assertEquals(LocalDate.of(2026, 3, 29).atTime(7, 0).atZone(zone).toInstant().toEpochMilli(), next)
    }
}
