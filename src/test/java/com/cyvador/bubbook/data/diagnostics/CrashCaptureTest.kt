package com.cyvador.bubbook.data.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashCaptureTest {
    @Test
    fun twoQuickStartupCrashesAreStoredAndAskForRecovery() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashStore.install(app)
        try {
            repeat(2) {
                StartupCrashGuard.onAppStart(app)
                Thread.getDefaultUncaughtExceptionHandler()!!
                    .uncaughtException(Thread.currentThread(), IllegalStateException("boom Bearer secret-token"))
            }
            val crash = CrashStore.readOrNull()!!
            assertTrue(crash.contains("IllegalStateException: boom Bearer ***"))
            assertFalse(crash.contains("secret-token"))
            assertTrue(StartupCrashGuard.shouldShowRecovery(app))
            StartupCrashGuard.clearRecovery(app)
            assertFalse(StartupCrashGuard.shouldShowRecovery(app))
        } finally {
            CrashStore.resetForTest()
        }
    }
}
