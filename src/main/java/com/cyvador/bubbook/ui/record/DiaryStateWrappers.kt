/*
 * Thin helpers read and write Compose state holders, and composable wrappers pass their arguments
 * straight on to the diary composables. A setter replaces the holder's value, so composables that
 * read that holder during composition recompose. A getter reads the current value, which makes the
 * calling scope recompose when the value later changes. No state is kept here; callers own the
 * holders.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import java.time.LocalDate

// State setters and getters backing the diary form screen's delegated state.

private fun setBaby(
    state: MutableState<BabyEntity?>,
    value: BabyEntity?,
) { state.value = value }

private fun setTrace(
    state: MutableState<TraceEntity?>,
    value: TraceEntity?,
) { state.value = value }

private fun setRecord(
    state: MutableState<DiaryRecordData?>,
    value: DiaryRecordData?,
) { state.value = value }

/**
 * Takes a non-null date even though the holder is nullable, so this helper can set a date but
 * never clear it back to null.
 */
private fun setDate(
    state: MutableState<LocalDate?>,
    value: LocalDate,
) { state.value = value }

/**
 * setText through setText9 all do the same thing; which field each updates depends only on the
 * state the caller passes in.
 */
private fun setText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText2(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText3(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText4(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText5(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText6(
    state: MutableState<String>,
    value: String,
) { state.value = value }

/**
 * Passing null clears the stored snapshot.
 */
private fun setSnapshot(
    state: MutableState<DiarySnapshot?>,
    value: DiarySnapshot?,
) { state.value = value }

private fun setText7(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText8(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setText9(
    state: MutableState<String>,
    value: String,
) { state.value = value }

/**
 * Returns the same list reference the state holds, without copying it.
 */
private fun traceList(state: State<List<TraceEntity>>): List<TraceEntity> = state.value

private fun tagSet(state: State<Set<String>>): Set<String> = state.value

/**
 * Does the same read as tagSet; the two differ only in the state the caller passes.
 */
private fun tagSet2(state: State<Set<String>>): Set<String> = state.value

// Re-invoke the diary composables with the same arguments when their scope is restarted.

@Composable
private fun DiaryBodyWrapper(
    content: String,
    onChange: (String) -> Unit,
) { DiaryBody(content, onChange) }

/**
 * Arguments are forwarded by position, so if DiaryFields reorders parameters of the same type,
 * such as its String or LocalDate ones, values would swap with no compile error.
 */
@Composable
private fun DiaryFieldsWrapper(
    date: LocalDate,
    startDate: LocalDate,
    useRange: Boolean,
    onToggleRange: () -> Unit,
    resolvedEntries: List<TraceEntity>,
    content: String,
    allowMissing: Boolean,
    title: String,
    onTitle: (String) -> Unit,
    onDate: (LocalDate) -> Unit,
    onToggle: () -> Unit,
    onStart: (LocalDate) -> Unit,
    endDate: String,
    onEnd: (LocalDate) -> Unit,
    allTags: List<TraceEntity>,
    weather: String,
    top: Boolean,
    selTags: String,
    onFav: (Set<String>) -> Unit,
    onSel: (Set<String>) -> Unit,
    onPhoto: () -> Unit,
    onAudio: (String?) -> Unit,
) { DiaryFields(date, startDate, useRange, onToggleRange, resolvedEntries, content, allowMissing, title, onTitle, onDate, onToggle, onStart, endDate, onEnd, allTags, weather, top, selTags, onFav, onSel, onPhoto, onAudio) }

@Composable
private fun DiaryFormScreenWrapper(
    nav: NavHostController,
    babyId: String,
    traceId: String,
    model: RecordFormViewModel,
) { DiaryFormScreen(nav, babyId, traceId, model) }

/**
 * Passes onFetch through without calling it, so composing this wrapper never starts a fetch.
 */
@Composable
private fun DiaryWeatherFieldWrapper(
    options: List<String>,
    weather: String,
    fetching: Boolean,
    result: String,
    onWeather: (String) -> Unit,
    onResult: (String) -> Unit,
    onFetch: () -> Unit,
    onToggle: (String) -> Unit,
) { DiaryWeatherField(options, weather, fetching, result, onWeather, onResult, onFetch, onToggle) }
