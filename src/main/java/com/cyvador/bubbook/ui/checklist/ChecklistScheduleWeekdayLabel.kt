/*
 * Turns a day-of-week number into a localized label by resolving the string resource that
 * ChecklistPresentation picks for it.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ChecklistScheduleWeekdayLabel {
    @Composable
    operator fun invoke(dayOfWeek: Int): String = stringResource(ChecklistPresentation.weekdayLabel(dayOfWeek))
}
