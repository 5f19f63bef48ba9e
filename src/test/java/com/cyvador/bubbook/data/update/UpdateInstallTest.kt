/*
 * Drives the self-update path against CloudStandIn: fetch the latest release, run
 * UpdateInstallService.runUpdate on it, then play the system installer's status broadcast into
 * UpdateInstallReceiver and check UpdateSession.status. UpdateSession's status outlives a single
 * test, so it is set idle both before and after each one, alongside setting and clearing the
 * update URL property. installLatest is each test's first step; the install-permission flag on the
 * shadow package manager decides whether runUpdate opens an installer session or sends the user to
 * the settings page.
 */
package com.cyvador.bubbook.data.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Self-update from the stand-in host: download, installer session, the receiver's verdict. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateInstallTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun host() {
        CloudStandIn.start()
        System.setProperty(UpdateKeys.URL_PROPERTY, CloudStandIn.baseUrl)
        UpdateSession.idle()
    }

    @After fun leave() {
        System.clearProperty(UpdateKeys.URL_PROPERTY)
        CloudStandIn.stop()
        UpdateSession.idle()
    }

    /** Runs the install service on the stand-in's latest release, with or without the install permission. */
    private suspend fun installLatest(canInstall: Boolean) = run {
        // Robolectric's package manager shadow answers canRequestPackageInstalls with this flag,
        // which picks the branch runUpdate takes.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val release = UpdateRepository.fetchLatest()!!
        // The service is built and created through Robolectric rather than started by an intent,
        // and runUpdate is called on it directly.
        Robolectric.buildService(UpdateInstallService::class.java).create().get().runUpdate(release)
        release
    }

    @Test
    fun downloadedReleaseIsInstalledAndCleanedUpOnSuccess() = runBlocking {
        val release = installLatest(canInstall = true)
        // A permitted run leaves the status at Installing with the release's version name, the APK
        // at the path ApkInstaller.apkFile gives for its version code, and exactly one installer
        // session open.
        assertEquals(UpdateStatus.Installing(release.versionName), UpdateSession.status.value)
        val apk = ApkInstaller.apkFile(app, release.versionCode)
        assertTrue(apk.isFile)
        val installer = app.packageManager.packageInstaller
        assertEquals(1, installer.allSessions.size)
        // What the system installer sends to the session's status receiver once the APK is in.
        app.sendBroadcast(
            android.content.Intent(app, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS),
        )
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // receiver's effect on the status can be seen.
        ShadowLooper.idleMainLooper()
        // STATUS_SUCCESS returns the session to Idle and deletes the downloaded APK.
        assertEquals(UpdateStatus.Idle, UpdateSession.status.value)
        assertFalse(apk.exists())
    }

    @Test
    @Config(qualifiers = "en")
    fun aFailedInstallSaysSoInEnglish() = runBlocking {
        // The en qualifier on this test makes the expected failure text the English one.
        installLatest(canInstall = true)
        // The system installer's verdict on a rejected APK, with its own raw text.
        app.sendBroadcast(
            android.content.Intent(app, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"),
        )
        ShadowLooper.idleMainLooper()
        // The status holds the app's own message, not the installer's raw EXTRA_STATUS_MESSAGE.
        assertEquals(UpdateStatus.Failed("Install failed. Please try again"), UpdateSession.status.value)
    }

    @Test
    fun withoutInstallPermissionTheUserIsSentToTheUnknownSourcesPage() = runBlocking {
        installLatest(canInstall = false)
        // Without the permission the status is AwaitingPermission, and the next started activity
        // carries the manage-unknown-sources settings action.
        assertTrue(UpdateSession.status.value is UpdateStatus.AwaitingPermission)
        assertEquals(
            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(app).nextStartedActivity.action,
        )
    }
}
