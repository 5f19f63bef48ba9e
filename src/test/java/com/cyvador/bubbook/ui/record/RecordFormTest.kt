package com.cyvador.bubbook.ui.record

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.dispatchLaunchIntent
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.home.appContext
import com.cyvador.bubbook.ui.home.awaitTrace
import com.cyvador.bubbook.ui.home.babyOnHome
import com.cyvador.bubbook.ui.home.openFormFromHome
import com.cyvador.bubbook.ui.home.tap
import com.cyvador.bubbook.ui.home.waitFor
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The diary entry opened from the running app's record intent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RecordFormTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopApp() = resetAppSingletons()

    @Test
    @Ignore("the launch collector navigates after withContext(IO); under the Compose test clock it resumes off the main thread (setCurrentState must be called on the main thread)")
    fun diaryEntryFromTheRecordIntentIsSavedForToday() {
        val baby = rule.babyOnHome()
        dispatchLaunchIntent(WidgetLaunch.recordIntent(appContext, "diary", baby.id.toString()), recreating = false)
        rule.waitUntilAtLeastOneExists(hasTestTag("field_diary_body"), 10_000)
        rule.onNodeWithTag("field_diary_body", useUnmergedTree = true).performTextInput("First smile today")
        rule.tap("btn_save_draft")
        val trace = rule.awaitTrace(baby, "diary")
        val data = RecordDataCodec.decodeExternal(trace) as DiaryRecordData
        assertEquals("First smile today" to LocalDate.now().toString(), data.content to data.day)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
