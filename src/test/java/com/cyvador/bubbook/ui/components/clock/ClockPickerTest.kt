/*
 * Checks that AppDateTimePicker steps back one day on its previous-day control and passes the
 * result to onConfirm. The start value lies well inside the min–max range, so one step back stays
 * allowed.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.cyvador.bubbook.ui.theme.ComposableTest
import com.cyvador.bubbook.ui.theme.setStillContent
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockPickerTest : ComposableTest() {
    @Test
    fun dateTimePickerReturnsThePickedDay() {
        // Stays null unless onConfirm runs, so a confirm that never fires fails the comparison
        // below.
        var picked: LocalDateTime? = null
        rule.setStillContent {
            AppDateTimePicker(
                initial = LocalDateTime.of(2026, 3, 10, 8, 15),
                min = LocalDateTime.of(2026, 3, 1, 0, 0),
                max = LocalDateTime.of(2026, 3, 20, 0, 0),
                onDismiss = {},
                onConfirm = { picked = it },
            )
        }
        rule.onNodeWithTag("clock_prev_day").performClick()
        rule.onNodeWithTag("action_date_picker_confirm").performClick()
        // Only the day changes from the initial value, from 10 to 9. Hour 8 and minute 15 are
        // kept.
        assertEquals(LocalDateTime.of(2026, 3, 9, 8, 15), picked)
    }
}
