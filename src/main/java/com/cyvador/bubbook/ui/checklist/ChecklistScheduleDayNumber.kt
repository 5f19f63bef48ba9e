/*
 * Formats a day number as plain decimal text, with no resource lookup.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.runtime.Composable

internal object ChecklistScheduleDayNumber {
    @Composable
    operator fun invoke(day: Int): String = day.toString()
}
