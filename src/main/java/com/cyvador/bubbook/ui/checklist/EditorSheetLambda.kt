/*
 * Renders the body of the checklist item editor sheet inside a column scope that the caller
 * supplies. Title and note edits go straight to their callbacks, and the schedule controls are
 * passed down to ChecklistScheduleFields. The pickers for the clock, the exact hours, the exact
 * days and the calendar are not opened here. Their triggers only set the shared MutableState flags
 * to true, and the owner of those flags acts on them. The editor state is read for display and is
 * never changed in this code.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.AppPalette
import java.time.LocalDate

/**
 * Every value is fixed when the object is built, so a new instance is needed whenever the state,
 * the error or the date changes.
 */
internal class EditorSheetLambda(
    private val palette: AppPalette,
    private val error: String?,
    private val state: ChecklistEditorState,
    private val date: LocalDate?,
    private val nowMinutes: Int,
    private val onKind: (String) -> Unit,
    private val onWeekday: (Int) -> Unit,
    private val onMonthDay: (Int) -> Unit,
    private val onHoursDelta: (Int) -> Unit,
    private val onUnit: (Boolean) -> Unit,
    private val onDaysDelta: (Int) -> Unit,
    private val onStart: (LocalDate) -> Unit,
    private val onTitle: (String) -> Unit,
    private val onNote: (String) -> Unit,
    private val showClock: MutableState<Boolean>,
    private val showHoursInput: MutableState<Boolean>,
    private val showDaysInput: MutableState<Boolean>,
    private val showCalendar: MutableState<Boolean>,
    private val onDelete: () -> Unit,
    private val onSave: () -> Unit
) {
    // Scrollable editor body, followed by the delete/save action row.
    @Composable
    operator fun invoke(
        sketchSheet: ColumnScope
    ) {
        // weight is an extension on ColumnScope, so it needs the sheet's receiver. With fill set
        // to false, the column takes only the height its content needs, up to 520.dp, and scrolls
        // beyond that. This keeps the action row below it on screen.
        Column(
            modifier = with(sketchSheet) { Modifier.weight(1f, false) }.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This hint is always shown, above any error.
            Text(text = stringResource(R.string.copy_checking_off_doesn_t_add_a_timeline_entr), color = palette.ink3, fontSize = 13.sp, lineHeight = 1.5.em)
            // The error line appears only when an error string is passed in.
            if (error != null) {
                Text(text = error, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // The field shows state.title and reports each edit to onTitle, so the text on screen
            // changes only if the caller updates the state.
            LinedField(stringResource(R.string.checklist_title_field)) {
                BasicTextField(value = state.title, onValueChange = onTitle)
            }
            // This works the same way as the title field, using state.note and onNote.
            LinedField(stringResource(R.string.common_note)) {
                BasicTextField(value = state.note, onValueChange = onNote)
            }
            // date must not be null when the sheet is drawn, because the !! throws otherwise. Each
            // lambda that opens a picker just sets its own flag to true and never resets it.
            ChecklistScheduleFields(state = state, editDate = date!!, nowMinutes = nowMinutes, onKind = onKind, onWeekday = onWeekday, onMonthDay = onMonthDay, onDueTime = { showClock.value = true }, onHoursDelta = onHoursDelta, onExactHours = { showHoursInput.value = true }, onUseDays = onUnit, onDaysDelta = onDaysDelta, onExactDays = { showDaysInput.value = true }, onStart = onStart, onPickStart = { showCalendar.value = true })
        }
        // spacedBy with Alignment.End pushes the actions to the right, 18.dp apart.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            // Delete appears only for an item that already has an itemId. A new item gets only
            // Save.
            if (state.itemId != null) TextAction(text = stringResource(R.string.swipe_delete), tone = TextTone.Danger, onClick = onDelete, testTag = "action_checklist_delete")
            // The content descriptions are fixed strings and are not localized.
            SketchPrimaryButton(text = stringResource(R.string.action_save), onClick = onSave, testTag = "action_checklist_save")
        }
    }
}
