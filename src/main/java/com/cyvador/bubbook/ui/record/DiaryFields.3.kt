/*
 * Loads diary entries into the form's Compose state, reacts to a picked day, and guards leaving
 * the screen. Thin readers and writers wrap each MutableState, and every function works on the
 * same state holders passed in by the caller, so a write in one step is seen by the next read.
 * bindEntry fills the fields from a saved TraceEntity or resets them for a blank entry.
 * handleDayPicked either just moves the date or opens that day's saved entry and folds in the
 * unsaved draft. requestClose decides whether a close request leaves the screen, opens the baby
 * picker or is ignored.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import java.time.LocalDate

// This file is one part of a larger set of top-level declarations for the diary form.
// This part holds the state readers and writers, the routine that fills the form from a saved
// entry, the handler for a picked day, and the handler for a close request.
// Members used here but declared in other parts:
//   fun diaryMergeDraft(existing: String, draft: String): String
//   private fun writeEntity(state: MutableState<TraceEntity?>, entity: TraceEntity?)
//   private fun writeRecordData(state: MutableState<DiaryRecordData?>, data: DiaryRecordData?)
//   private fun writeDate(state: MutableState<LocalDate>, date: LocalDate)
//   private fun writeMood(state: MutableState<String>, value: String)
//   private fun writeTitle(state: MutableState<String>, value: String)
//   private fun writeContent(state: MutableState<String>, value: String)
//   private fun writeWeather(state: MutableState<String>, value: String)
//   private fun writeNote(state: MutableState<String>, value: String)
//   private fun writeSnapshot(state: MutableState<DiarySnapshot>, snapshot: DiarySnapshot)
//   private fun writeLabel(state: MutableState<String?>, label: String?)
//   private fun readEntities(state: State<List<TraceEntity>>): List<TraceEntity>

private fun readBaby(state: MutableState<BabyEntity?>): BabyEntity? = state.getValue()

/**
 * Each reader returns the holder's current value and each writer replaces it; none of them copies,
 * checks or transforms anything.
 */
private fun readEntity(state: MutableState<TraceEntity?>): TraceEntity? = state.getValue()

private fun readRecordData(state: MutableState<DiaryRecordData?>): DiaryRecordData? = state.getValue()


/**
 * Unlike its neighbours this reader is internal, so code elsewhere in the module can read the
 * chosen date.
 */
internal fun readDate(
    state: MutableState<LocalDate>
): LocalDate = state.getValue()

private fun readMood(
    state: MutableState<String>
): String = state.getValue()


/**
 * The Boolean readers and writers come in pairs over separate holders, so passing the wrong holder
 * silently flips an unrelated flag.
 */
private fun readSavedFlag(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeSavedFlag(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }


private fun readTitle(
    state: MutableState<String>
): String = state.getValue()

private fun readContent(
    state: MutableState<String>
): String = state.getValue()


private fun readWeather(
    state: MutableState<String>
): String = state.getValue()

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }


private fun readNote(
    state: MutableState<String>
): String = state.getValue()


private fun readPlaceholder(
    state: MutableState<String>
): String = state.getValue()

private fun readSnapshot(state: MutableState<DiarySnapshot>): DiarySnapshot = state.getValue()

private fun readLabel(
    state: MutableState<String?>
): String? = state.getValue()

private fun readTextB(
    state: MutableState<String>
): String = state.getValue()

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }

private fun readExitDialog(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeExitDialog(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }

private fun readDeleteDialog(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeDeleteDialog(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }

private fun readBabyPickerOpen(state: MutableState<Boolean>): Boolean = state.getValue()

private fun writeBabyPickerOpen(state: MutableState<Boolean>, value: Boolean) { state.setValue(value) }

private fun readTextC(
    state: MutableState<String>
): String = state.getValue()



private fun bindEntry(
    entityState: MutableState<TraceEntity?>,
    recordState: MutableState<DiaryRecordData?>,
    dateState: MutableState<LocalDate>,
    moodState: MutableState<String>,
    contentState: MutableState<String>,
    weatherState: MutableState<String>,
    savedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    flagBState: MutableState<Boolean>,
    noteState: MutableState<String>,
    labelState: MutableState<String?>,
    snapshotState: MutableState<DiarySnapshot>,
    entity: TraceEntity?,
    day: LocalDate
) {
    // A null entity yields null here, so every field below falls back to an empty string and the
    // date falls back to the passed day.
    val decoded = entity?.let {
        // The cast throws ClassCastException if the codec returns any other record type for this
        // entity.
        RecordDataCodec.decode(it.type, it.recordData) as DiaryRecordData
    }
    writeEntity(entityState, entity)
    writeRecordData(recordState, decoded)
    // The saved day string is parsed as an ISO-8601 date, so it takes precedence over the passed
    // day and a malformed string throws DateTimeParseException.
    writeDate(dateState, decoded?.let { LocalDate.parse(it.day) } ?: day)
    writeMood(moodState, decoded?.mood ?: "")
    writeContent(contentState, decoded?.content ?: "")
    writeWeather(weatherState, decoded?.weather ?: "")
    // These four fields always reset, whether or not an entity is loaded.
    writeSavedFlag(savedState, false)
    writeTitle(titleState, "")
    writeFlagB(flagBState, false)
    writeNote(noteState, "")
    // The label is written only when an entity exists, so binding null keeps the previous label.
    entity?.let { new -> writeLabel(labelState, new.recordedByLabel) }
    // Reading the states back after the writes makes the snapshot hold exactly what the form now
    // shows, so these writes must stay before it.
    writeSnapshot(snapshotState, DiarySnapshot(readDate(dateState), readMood(moodState), readContent(contentState), readWeather(weatherState)))
}

private fun handleDayPicked(
    pickedDate: String?,
    focusPicker: Boolean,
    babyState: MutableState<BabyEntity?>,
    entitiesState: State<List<TraceEntity>>,
    entityState: MutableState<TraceEntity?>,
    contentState: MutableState<String>,
    moodState: MutableState<String>,
    weatherState: MutableState<String>,
    recordState: MutableState<DiaryRecordData?>,
    dateState: MutableState<LocalDate>,
    savedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    flagBState: MutableState<Boolean>,
    noteState: MutableState<String>,
    labelState: MutableState<String?>,
    snapshotState: MutableState<DiarySnapshot>,
    day: LocalDate
) {
    // Throws IllegalStateException when no baby is selected, so callers must pick one first.
    val baby = checkNotNull(readBaby(babyState)) { "日记还没选定宝宝" }
    // Saved entries are grouped per day under the day's ISO string key, and only the first entry
    // for that day is used.
    val existing = DiaryRules.byDay(baby.id, readEntities(entitiesState))[day.toString()]
        ?.first()
    // Auto-open happens only while the form edits a new entry and the picked day already has a
    // saved one.
    val shouldAutoOpenExisting = readEntity(entityState) == null && existing != null
    if (!shouldAutoOpenExisting) {
        // A new entry, an explicit picked date or a focused picker only moves the date and keeps
        // every typed field.
        if (readEntity(entityState) == null || pickedDate != null || focusPicker) {
            writeDate(dateState, day)
        } else {
            // Otherwise the form rebinds to the day's saved entry, or resets to a blank one when
            // that day has none.
            bindEntry(entityState, recordState, dateState, moodState, contentState, weatherState, savedState, titleState, flagBState, noteState, labelState, snapshotState, existing, day)
        }
        return
    }

    // Keep what was typed for a new entry and merge it into the saved entry of that day
    val draftContent = readContent(contentState)
    val draftMood = readMood(moodState).trim()
    val draftWeather = readWeather(weatherState).trim()
    bindEntry(entityState, recordState, dateState, moodState, contentState, weatherState, savedState, titleState, flagBState, noteState, labelState, snapshotState, existing, day)
    // The saved text and the typed draft are combined by diaryMergeDraft rather than one replacing
    // the other.
    writeContent(contentState, diaryMergeDraft(readContent(contentState), draftContent))
    // A typed mood wins over the saved one. For example, a draft of " calm " replaces a saved
    // "happy" with "calm".
    if (draftMood.isNotEmpty()) writeMood(moodState, draftMood)
    // Weather is filled from the draft only when the saved entry has none. A saved "sunny" stays
    // even if "rain" was typed.
    if (readWeather(weatherState).isEmpty() && draftWeather.isNotEmpty()) writeWeather(weatherState, draftWeather)
}

private fun closeForm(navController: NavHostController): Boolean {
    // Returns whether a destination was actually popped. requestClose ignores that result.
    return navController.popBackStack()
}

private fun requestClose(
    pickerOpen: Boolean,
    exitDialogState: MutableState<Boolean>,
    deleteDialogState: MutableState<Boolean>,
    babyPickerState: MutableState<Boolean>,
    navController: NavHostController
) {
    // While the exit or delete dialog is showing, a close request does nothing.
    if (readExitDialog(exitDialogState) || readDeleteDialog(deleteDialogState)) return
    // When the caller reports the picker as open, the request opens the baby picker instead of
    // leaving the screen.
    if (pickerOpen) {
        writeBabyPickerOpen(babyPickerState, true)
        return
    }
    closeForm(navController)
}
