/*
 * Checks which start date the checklist editor shows and saves for an every-N-days item, on a
 * fixed today so the dates are exact. The minute argument works as the time of day: 479 is 07:59,
 * 480 is 08:00, 600 is 10:00.
 */
package com.cyvador.bubbook.ui.checklist

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChecklistScheduleRulesTest {
    @Test
    fun everyNDaysStartsFromPickThenAnchorThenTodaysClock() {
        val today = LocalDate.of(2026, 3, 10)
        val copy = UiCopy.from(ApplicationProvider.getApplicationContext<Application>())
        // An every-3-days draft; setting the unit turns the kind into interval_days.
        val s = newChecklistEditor(today).withKind("interval").withIntervalUnit(true).withIntervalDays(3)
        assertEquals("interval_days", s.kind)
        // 08:00 not reached yet: first one today; reached: tomorrow, and no "passed" hint either way.
        assertEquals(today, ChecklistDaysDraft.shownStart(s, today, 479))
        assertEquals(today.plusDays(1), ChecklistDaysDraft.shownStart(s, today, 480))
        val preview = ChecklistDaysDraft.preview(s, today, 480, copy)
        assertTrue(preview.text, preview.text.contains("08:00"))
        assertNull(preview.passed)
        // Editing: last done + interval is shown, the stored due date is saved; a past start is flagged.
        val edit = s.copy(daysOriginal = ChecklistDaysOriginal(today.minusDays(1), today.minusDays(4)))
        // With today 2026-03-10 and an interval of 3, the original dates give a shown start of
        // 2026-03-09. Saving writes the same day, and since it lies before today, preview flags it
        // as passed.
        assertEquals(today.minusDays(1), ChecklistDaysDraft.shownStart(edit, today, 600))
        assertEquals("2026-03-09", ChecklistDaysDraft.savedStart(edit, today, 600))
        assertNotNull(ChecklistDaysDraft.preview(edit, today, 600, copy).passed)
        // A picked date wins over both.
        val picked = edit.withStart(today.plusDays(2), today)
        // quickPick is the offset of the shown start from today: a date picked two days ahead
        // yields 2 and saves as 2026-03-12.
        assertEquals(2, ChecklistDaysDraft.quickPick(ChecklistDaysDraft.shownStart(picked, today, 600), today))
        assertEquals("2026-03-12", ChecklistDaysDraft.savedStart(picked, today, 600))
    }
}
