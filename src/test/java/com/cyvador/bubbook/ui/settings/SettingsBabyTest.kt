/*
 * Exports the current baby from the settings hub and checks what is shared. A local baby is saved
 * under the current user, the hub opens and the export row is tapped. The test then catches the
 * chooser intent the activity starts for a result, follows its stream URI to the file in the
 * cache's export folder and lists the zip's entries.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.reminders.tap
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings jobs that act on the current baby: the export. */
@RunWith(RobolectricTestRunner::class)
class SettingsBabyTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = resetAppSingletons()

    /**
     * Set by openSettingsWithBaby; reading either one before that call throws.
     */
    private lateinit var babyId: UUID
    private lateinit var userId: String

    /** A local baby (signed out: the local account owns it), then the settings hub. */
    private fun openSettingsWithBaby() {
        val repo = BabyRepository(rule.activity)
        runBlocking {
            userId = repo.requireCurrentUserId()
            babyId = UUID.randomUUID()
            repo.save(BabyEntity(babyId, userId, "Mia", "2025-01-02", 2, "", "#FF7F50", null, false, true), isNew = true)
        }
        rule.openSettings()
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasText("Mia", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun exportCurrentBabySharesAZipThroughTheFileProvider() {
        openSettingsWithBaby()
        rule.tap("row_export_current")
        var shared: Intent? = null
        // Each read of nextStartedActivityForResult takes the intent off Robolectric's queue, so
        // the one found is kept in shared.
        rule.waitUntil(10_000) {
            shared = shadowOf(rule.activity).nextStartedActivityForResult?.intent
            shared != null
        }
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // carries the file's content URI.
        val uri = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority must be the package name with .fileprovider appended.
        assertEquals("${rule.activity.packageName}.fileprovider", uri.authority)
        // Reading through the provider needs java.io opened to Robolectric; the shared file is read directly.
        val zip = File(rule.activity.cacheDir, "export/${uri.lastPathSegment}")
        // generateSequence stops at the first null entry, so names holds every entry name in
        // order.
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // The whole name list is the failure message.
        assertTrue(names.toString(), "manifest.json" in names)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
