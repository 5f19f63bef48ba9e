package com.cyvador.bubbook.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.MyBabysitterApp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.RecordTypePrefs
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings jobs that act on the current baby: export, record types, stats reference, the Piyo import. */
@RunWith(RobolectricTestRunner::class)
class SettingsBabyTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = MyBabysitterApp.resetForTest()

    private lateinit var babyId: UUID
    private lateinit var userId: String

    private fun exists(tag: String) =
        rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(tag: String) =
        rule.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo().performClick()

    /** A local baby (signed out: the local account owns it), then the settings hub. */
    private fun openSettingsWithBaby() {
        val repo = BabyRepository(rule.activity)
        runBlocking {
            userId = repo.requireCurrentUserId()
            babyId = UUID.randomUUID()
            repo.save(BabyEntity(babyId, userId, "Mia", "2025-01-02", 2, "", "coral", null, false, true), isNew = true)
        }
        rule.waitForIdle()
        rule.onNodeWithTag("action_home_settings", useUnmergedTree = true).performClick()
        rule.waitUntil(5_000) { exists("row_language") }
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasText("Mia", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun exportCurrentBabySharesAZipThroughTheFileProvider() {
        openSettingsWithBaby()
        click("row_export_current")
        var shared: Intent? = null
        rule.waitUntil(10_000) {
            shared = shadowOf(rule.activity).nextStartedActivityForResult?.intent
            shared != null
        }
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        val uri = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${rule.activity.packageName}.fileprovider", uri.authority)
        val names = ZipInputStream(rule.activity.contentResolver.openInputStream(uri)).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        assertTrue(names.toString(), "manifest.json" in names)
    }

    @Test
    fun recordTypeSwitchRemovesTheTypeFromTheEnabledList() {
        openSettingsWithBaby()
        click("action_open_record_types")
        rule.waitUntil(5_000) { exists("screen_record_types") }
        val enabled = runBlocking { RecordTypePrefs.enabledFlow(rule.activity, userId, babyId.toString()).first() }
        val type = enabled.last()
        click("action_record_type_toggle_$type")
        rule.waitForIdle()
        runBlocking { withTimeout(5_000) { RecordTypePrefs.enabledFlow(rule.activity, userId, babyId.toString()).first { type !in it } } }
    }

    @Test
    fun statsReferenceSwitchIsStoredPerBaby() {
        openSettingsWithBaby()
        rule.waitUntil(5_000) { exists("action_settings_stats_reference") }
        val before = runBlocking { StatsReferenceStore.observe(rule.activity, babyId).first().enabled }
        click("action_settings_stats_reference")
        rule.waitForIdle()
        runBlocking { withTimeout(5_000) { StatsReferenceStore.observe(rule.activity, babyId).first { it.enabled != before } } }
    }

    @Test
    fun piyoExportFileIsImportedAsRecords() {
        val file = File(rule.activity.cacheDir, "piyo.txt")
        file.writeText("【ぴよログ】2025年6月\n----------\n2025/6/18(水)\nはな (3か月)\n\n7:10 ミルク 120ml\n7:30 おしっこ\n")
        openSettingsWithBaby()
        click("row_import_piyo")
        rule.waitUntil(5_000) { exists("screen_piyo_import") }
        rule.onNodeWithTag("action_piyo_choose", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertNotNull(picker)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val action = rule.activity.getString(R.string.settings_piyo_action)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(action), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(action), useUnmergedTree = true).onLast().performClick()
        val db = BabyDatabase.getDatabase(rule.activity).openHelper.readableDatabase
        rule.waitUntil(10_000) {
            db.query("SELECT COUNT(*) FROM traces").use { it.moveToFirst(); it.getInt(0) } >= 2
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
