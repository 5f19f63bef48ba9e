/*
 * Helpers for the diary record screen: pick the instant a diary entry is saved at, append a
 * captured draft to the body under a code-point cap, and pass mood and weather history to
 * DiaryRules for candidate lists. The functions share no state.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.DiaryMoodHides
import com.cyvador.bubbook.data.datastore.DiaryWeatherHides
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceStaleException
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.i18n.diaryMoodLabel
import com.cyvador.bubbook.ui.i18n.diaryWeatherLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.takeCodePoints
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Body cap, counted in code points by diaryMergeDraft.
 */
const val DIARY_BODY_MAX = 2000
const val DIARY_MOOD_MAX = 12

/** Minimum number of lines shown for the diary body. */
private const val DIARY_MIN_LINES = 8

/** Time of day stamped on a diary written for a past day. */
private val DIARY_PAST_TIME: LocalTime = LocalTime.of(21, 0)

/**
 * 日记的落库时刻。今天记的就取当前时刻；补过去某天取当天 21 点。
 * 重选同一天时保留当天已有的时刻。
 */
internal fun diaryWriteTime(
    day: LocalDate,
    today: LocalDate,
    nowMillis: Long,
    zone: ZoneId,
    keepMillis: Long?,
): Long {
    // Throws IllegalStateException for a future day, so no timestamp is produced for it.
    check(!day.isAfter(today)) { "日记日期不能晚于今天" }
    return when {
        day == today -> nowMillis
        // A kept time is reused only if it falls on the chosen day in this zone; switching to
        // another past day gives 21:00 instead.
        keepMillis != null &&
            Instant.ofEpochMilli(keepMillis).atZone(zone).toLocalDate() == day -> keepMillis
        else -> day.atTime(DIARY_PAST_TIME).atZone(zone).toInstant().toEpochMilli()
    }
}

/** 心情历史与隐藏过滤后的候选，见 [DiaryRules.moodChoices]。 */
internal fun diaryMoodOptions(
    history: List<String>,
    current: String,
    hidden: Set<String> = emptySet(),
): List<String> = DiaryRules.moodChoices(history, current, hidden) + DiaryRules.CUSTOM_MOOD

/**
 * 把采集到的草稿拼进正文末尾。同句不重拼。
 * 截断用码点计：字符计会把 emoji 腰斩。
 */
internal fun diaryMergeDraft(existing: String, draft: String): String {
    val text = draft.trim()
    if (text.isEmpty()) return existing
    if (existing.contains(text)) return existing
    val combined = "$existing\n\n$text"
    // Truncation keeps the start, so near the cap it is the appended draft that gets cut.
    return combined.takeCodePoints(DIARY_BODY_MAX)
}

/** 天气历史与隐藏过滤后的候选，见 [DiaryRules.weatherChoices]。 */
internal fun diaryWeatherOptions(
    history: List<String>,
    current: String,
    hidden: Set<String> = emptySet(),
): List<String> = DiaryRules.weatherChoices(history, current, hidden)

/*
 * Builds the diary form for one baby and one day. DiaryFormScreen resolves the baby, loads either
 * the requested diary or the entry for today, and binds it into remembered states before it
 * renders DiaryFields inside the shared paper layout. Field edits come back up through callbacks
 * that cap and trim the text, so the screen's states stay the one source of truth. The baby's
 * diaries and hidden custom names are observed as flows and turned into a per-day index, a clash
 * check, and the chip lists built by diaryMoodOptions and diaryWeatherOptions. The fields appear
 * only after loading sets ready, and separate flags drive the day picker, the leave dialog and the
 * two hide dialogs.
 */
// Screen that writes or edits the diary entry of one baby for one day.
@Composable
fun DiaryFormScreen(
    navController: NavHostController,
    traceId: String? = null,
    babyId: String? = null,
    viewModel: RecordFormViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // zone and today are remembered once, so a screen left open past midnight keeps the day it
    // opened on as its "today".
    val zone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(zone) }
    // Stays null until the load effect resolves a baby, and every baby-keyed flow below reads it
    // as "nothing to observe yet".
    val baby = remember { mutableStateOf<BabyEntity?>(null) }
    val bound = remember { mutableStateOf<TraceEntity?>(null) }
    val boundData = remember { mutableStateOf<DiaryRecordData?>(null) }
    val day = remember { mutableStateOf(today) }
    val mood = remember { mutableStateOf("") }
    val customOpen = remember { mutableStateOf(false) }
    val customText = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val weather = remember { mutableStateOf("") }
    val weatherCustomOpen = remember { mutableStateOf(false) }
    val weatherCustomText = remember { mutableStateOf("") }
    val hideWeather = remember { mutableStateOf<String?>(null) }
    // Baseline for the dirty check; it stays null until the entry is bound, so dirty is false
    // while loading.
    val opened = remember { mutableStateOf<DiarySnapshot?>(null) }
    val recordedBy = remember { mutableStateOf<String?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    val ready = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val trashing = remember { mutableStateOf(false) }
    val pickDay = remember { mutableStateOf(false) }
    val showLeave = remember { mutableStateOf(false) }
    // hideMood and hideWeather hold the custom name waiting for confirmation; a non-null value is
    // what shows its dialog.
    val hideMood = remember { mutableStateOf<String?>(null) }

    // Keyed on the baby id so the diary flow is rebuilt once the baby resolves; before that,
    // emptyFlow keeps the list at its empty initial value.
    val diaries = remember(baby.value?.id) {
        baby.value?.id?.let { viewModel.observeDiaries(it) } ?: emptyFlow()
    }.collectAsStateWithLifecycle(emptyList())
    val currentBabyId = baby.value?.id
    // Names the user hid for this baby; until the baby is known, nothing counts as hidden.
    val hidden = remember(currentBabyId) {
        currentBabyId?.let { DiaryMoodHides.names(context, it) } ?: flowOf(emptySet())
    }.collectAsStateWithLifecycle(emptySet())
    // Index of diaries by ISO day string, which the clash check and the calendar markers both
    // read.
    val byDay = remember(diaries.value, currentBabyId) {
        if (currentBabyId == null) emptyMap() else DiaryRules.byDay(currentBabyId, diaries.value)
    }
    // Custom mood chips are recomputed whenever the diaries, the baby or the hidden set change, so
    // hiding a name removes its chip at once.
    val history = remember(diaries.value, currentBabyId, hidden.value) {
        if (currentBabyId == null) emptyList()
        else DiaryRules.customMoods(currentBabyId, diaries.value, hidden.value)
    }
    val weatherHidden = remember(currentBabyId) {
        currentBabyId?.let { DiaryWeatherHides.names(context, it) } ?: flowOf(emptySet())
    }.collectAsStateWithLifecycle(emptySet())
    val weatherHistory = remember(diaries.value, currentBabyId, weatherHidden.value) {
        if (currentBabyId == null) emptyList()
        else DiaryRules.customWeathers(currentBabyId, diaries.value, weatherHidden.value)
    }

    // Restarts when the trace or baby argument changes, so a new target always reloads from
    // scratch.
    LaunchedEffect(traceId, babyId) {
        try {
            val resolved = viewModel.resolveBaby(babyId)
            baby.value = resolved
            recordedBy.value = viewModel.myRelation(resolved.id)
            val entity = if (traceId != null) {
                // A malformed traceId makes UUID.fromString throw, and the generic catch below
                // shows that as a load error.
                val loaded = viewModel.loadTrace(UUID.fromString(traceId))
                // Returning here skips the ready flag, so only the error is shown and the fields
                // never render.
                if (loaded == null) {
                    formError.value = context.getString(R.string.copy_record_is_missing_or_was_deleted)
                    return@LaunchedEffect
                }
                // A trace of another type or another baby is refused instead of being bound into
                // this form.
                if (loaded.type != "diary" || loaded.babyId != resolved.id) {
                    formError.value = context.getString(R.string.copy_record_doesn_t_match_this_baby_or_type)
                    return@LaunchedEffect
                }
                loaded
            } else {
                // Without a trace id, the diary is looked up by the resolved baby and today's date
                // instead.
                viewModel.findDiary(resolved.id, today)
            }
            // All form states and the opened baseline are set from the entity in one call, after
            // recordedBy has been fetched.
            bindEntry(
                bound, boundData, day, mood, content, weather, customOpen, customText,
                weatherCustomOpen, weatherCustomText, recordedBy, opened, entity, today,
            )
            // Set last, so the fields never render from states that are only half bound.
            ready.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a user-facing message through parentError, using the
            // load-failed string resource.
            formError.value = context.parentError(
                "Record",
                "\u52a0\u8f7d\u65e5\u8bb0\u5931\u8d25",
                e,
                R.string.record_load_failed,
            )
        }
    }

    // Unsaved changes compared with the entry as it was opened.
    val snapshot = opened.value
    // Mood and weather are compared trimmed but content is not, so adding one trailing space to
    // the story counts as a change while a space after a mood does not.
    val dirty = snapshot != null &&
        snapshot != DiarySnapshot(day.value, mood.value.trim(), content.value, weather.value.trim())
    // Another diary already exists on the chosen day.
    val takenId = byDay[day.value.toString()]?.first()?.id
    // Only an entry that is already bound can clash, and only with a different entry: moving entry
    // A onto a day held by B gives takenId B ≠ A, so saving is blocked.
    val clash = bound.value != null && takenId != null && takenId != bound.value?.id
    // System back is disabled while the leave dialog, the day picker or a save is active, so it
    // cannot stack a second close request.
    val backEnabled = !showLeave.value && !pickDay.value && !saving.value

    BackHandler(enabled = backEnabled) {
        requestClose(dirty, saving, trashing, showLeave, navController)
    }

    val copy = rememberUiCopy()
    val title = stringResource(R.string.record_title_diary)
    // Only a bound entry shows the saved-on subtitle; a new entry has none.
    val subtitle = if (bound.value != null) {
        stringResource(R.string.form_saved_on, dayLabel(day.value, today, copy))
    } else {
        null
    }
    // Blank story text blocks saving, while mood and weather may stay empty.
    val canSave = ready.value && !saving.value && !clash && content.value.isNotBlank()

    // Delete is offered only for an entry that exists, and only after loading has finished.
    val footer: (@Composable () -> Unit)? = if (ready.value && bound.value != null) {
        {
            RecordBadLink(
                stringResource(R.string.form_delete),
                stringResource(R.string.form_delete_caption),
                { trashDiaryForm(scope, bound, trashing, saving, viewModel, context, navController, formError) },
                "action_record_delete",
            )
        }
    } else {
        null
    }

    RecordPaperLayout(
        title,
        subtitle,
        today,
        formError.value,
        saving.value,
        canSave,
        recordedBy.value,
        { requestClose(dirty, saving, trashing, showLeave, navController) },
        {
            // The clash flag is passed into saveDiary as well as into canSave.
            saveDiaryForm(
                clash, scope, baby, saving, content, formError, zone, viewModel, context,
                day, boundData, mood, weather, bound, navController,
            )
        },
        Modifier.testTag("screen_record_diary"),
        ready.value,
        footer = footer,
    ) {
        // Fields are composed only after loading succeeds; on error the layout shows formError
        // alone.
        if (ready.value) {
            DiaryFields(
                day = day.value,
                today = today,
                dayExists = clash,
                onDayClick = { pickDay.value = true },
                moodOptions = diaryMoodOptions(history, if (customOpen.value) "" else mood.value, hidden.value),
                mood = mood.value,
                customOpen = customOpen.value,
                customText = customText.value,
                onMoodTap = { picked ->
                    customOpen.value = false
                    mood.value = if (mood.value == picked) "" else picked
                },
                onMoodLongPress = { hideMood.value = it },
                onCustomTap = {
                    if (customOpen.value) {
                        // Closing the custom input clears the mood only if it still holds the
                        // custom text: with custom "calm" typed and mood "calm", closing leaves
                        // the mood empty.
                        customOpen.value = false
                        if (mood.value == customText.value.trim()) {
                            mood.value = ""
                        }
                    } else {
                        customOpen.value = true
                        // Reopening brings back the text typed earlier as the mood, so toggling
                        // the input restores the earlier choice.
                        mood.value = customText.value.trim()
                    }
                },
                onCustomChange = { raw ->
                    customText.value = raw.takeCodePoints(12)
                    mood.value = customText.value.trim()
                },
                content = content.value,
                onContentChange = { content.value = it.takeCodePoints(2000) },
                weathers = diaryWeatherOptions(
                    weatherHistory,
                    if (!weatherCustomOpen.value) weather.value else "",
                    weatherHidden.value,
                ),
                weather = weather.value,
                weatherCustomOpen = weatherCustomOpen.value,
                weatherCustomText = weatherCustomText.value,
                onWeatherTap = { picked ->
                    weatherCustomOpen.value = false
                    weather.value = if (weather.value == picked) "" else picked
                },
                onWeatherLongPress = { hideWeather.value = it },
                onWeatherCustomTap = {
                    if (weatherCustomOpen.value) {
                        weatherCustomOpen.value = false
                        if (weather.value == weatherCustomText.value.trim()) {
                            weather.value = ""
                        }
                    } else {
                        weatherCustomOpen.value = true
                        weather.value = weatherCustomText.value.trim()
                    }
                },
                onWeatherCustomChange = { raw ->
                    weatherCustomText.value = raw.takeCodePoints(8)
                    weather.value = weatherCustomText.value.trim()
                },
            )
        }
    }

    // The picker allows days from 2000-01-01 up to today and marks the days that already have a
    // diary.
    if (pickDay.value) {
        AppCalendarPickerSheet(
            day.value.toString(),
            LocalDate.of(2000, 1, 1),
            today,
            { pickDay.value = false },
            { ymd ->
                pickDay.value = false
                // onDayPicked is given every form state so it can rebind the form for the picked
                // day.
                handleDayPicked(
                    traceId, dirty, baby, diaries, bound, content, mood, weather, boundData, day,
                    customOpen, customText, weatherCustomOpen, weatherCustomText, recordedBy, opened,
                    LocalDate.parse(ymd),
                )
            },
            marked = byDay.keys.map { LocalDate.parse(it) }.toSet(),
        )
    }

    // Discarding closes the screen without saving; staying only hides the dialog.
    if (showLeave.value) {
        AppConfirmDialog(
            stringResource(R.string.form_leave_title),
            stringResource(R.string.form_leave_body),
            stringResource(R.string.form_leave_discard),
            stringResource(R.string.form_leave_stay),
            true,
            onConfirm = {
                showLeave.value = false
                closeForm(navController)
            },
            onDismiss = { showLeave.value = false },
        )
    }

    // Asks for confirmation before a custom mood name is hidden for this baby.
    hideMood.value?.let { name ->
        AppConfirmDialog(
            stringResource(R.string.diary_mood_hide_title, name),
            stringResource(R.string.diary_mood_hide_body),
            stringResource(R.string.diary_mood_hide_confirm),
            confirmIsDanger = true,
            onConfirm = {
                hideMoodAndNotify(name, scope, baby, hideMood, customText, customOpen, mood, boundData, context)
            },
            onDismiss = { hideMood.value = null },
        )
    }

    // Weather hiding reuses the mood dialog's title and confirm strings and only swaps in its own
    // body text.
    hideWeather.value?.let { name ->
        AppConfirmDialog(
            stringResource(R.string.diary_mood_hide_title, name),
            stringResource(R.string.diary_weather_hide_body),
            stringResource(R.string.diary_mood_hide_confirm),
            confirmIsDanger = true,
            onConfirm = {
                hideWeatherAndNotify(
                    name, scope, baby, hideWeather, weatherCustomText, weatherCustomOpen, weather, boundData, context,
                )
            },
            onDismiss = { hideWeather.value = null },
        )
    }
}

/*
 * Loads diary entries into the form's Compose state, reacts to a picked day, and guards leaving
 * the screen. Thin readers and writers wrap each MutableState, and every function works on the
 * same state holders passed in by the caller, so a write in one step is seen by the next read.
 * bindEntry fills the fields from a saved TraceEntity or resets them for a blank entry.
 * handleDayPicked either just moves the date or opens that day's saved entry and folds in the
 * unsaved draft. requestClose decides whether a close request leaves the screen, opens the baby
 * picker or is ignored.
 */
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

private fun readBaby(state: MutableState<BabyEntity?>): BabyEntity? = state.value

/**
 * Each reader returns the holder's current value and each writer replaces it; none of them copies,
 * checks or transforms anything.
 */
private fun readEntity(state: MutableState<TraceEntity?>): TraceEntity? = state.value

private fun readRecordData(state: MutableState<DiaryRecordData?>): DiaryRecordData? = state.value


/**
 * Unlike its neighbours this reader is internal, so code elsewhere in the module can read the
 * chosen date.
 */
internal fun readDate(
    state: MutableState<LocalDate>
): LocalDate = state.value

private fun readMood(
    state: MutableState<String>
): String = state.value


/**
 * The Boolean readers and writers come in pairs over separate holders, so passing the wrong holder
 * silently flips an unrelated flag.
 */
private fun readSavedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSavedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }


private fun readTitle(
    state: MutableState<String>
): String = state.value

private fun readContent(
    state: MutableState<String>
): String = state.value


private fun readWeather(
    state: MutableState<String>
): String = state.value

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }


private fun readNote(
    state: MutableState<String>
): String = state.value


private fun readPlaceholder(
    state: MutableState<String>
): String = state.value

private fun readSnapshot(state: MutableState<DiarySnapshot>): DiarySnapshot = state.value

private fun readLabel(
    state: MutableState<String?>
): String? = state.value

private fun readTextB(
    state: MutableState<String>
): String = state.value

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readTrashing(state: MutableState<Boolean>): Boolean = state.value

private fun writeTrashing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowLeave(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowLeave(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readTextC(
    state: MutableState<String>
): String = state.value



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
    snapshotState: MutableState<DiarySnapshot?>,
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
    snapshotState: MutableState<DiarySnapshot?>,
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
    dirty: Boolean,
    saving: MutableState<Boolean>,
    trashing: MutableState<Boolean>,
    showLeave: MutableState<Boolean>,
    navController: NavHostController
) {
    // While saving or trashing, a close request does nothing.
    if (readSaving(saving) || readTrashing(trashing)) return
    // With unsaved changes, the request opens the leave dialog instead of leaving the screen.
    if (dirty) {
        writeShowLeave(showLeave, true)
        return
    }
    closeForm(navController)
}

/**
 * Saves the diary form as a new trace or as an edit of the bound one, then navigates to the saved
 * day; the saving flag guards against double taps and is cleared whatever the outcome.
 */
private fun saveDiaryForm(
    busy: Boolean,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    savingState: MutableState<Boolean>,
    contentState: MutableState<String>,
    formErrorState: MutableState<String?>,
    zone: ZoneId,
    model: RecordFormViewModel,
    context: Context,
    dayState: MutableState<LocalDate>,
    boundDataState: MutableState<DiaryRecordData?>,
    moodState: MutableState<String>,
    weatherState: MutableState<String>,
    boundState: MutableState<TraceEntity?>,
    navController: NavHostController,
) {
    val baby by babyState
    var saving by savingState
    val content by contentState
    var formError by formErrorState
    val day by dayState
    val boundData by boundDataState
    val mood by moodState
    val weather by weatherState
    val bound by boundState

    // With no baby selected the call returns silently, with no error shown.
    val b = baby ?: return
    // Repeated taps while a save runs, an outside busy flag, or blank content all end here without
    // touching formError.
    if (saving || busy || content.isBlank()) return
    // Set before launching, so a second tap in the same frame already hits the guard above.
    saving = true
    formError = null
    scope.launch {
        try {
            val now = System.currentTimeMillis()
            // keepMillis carries the bound entry's stored time (null for a new diary), so
            // diaryWriteTime can reuse it rather than always taking the current time.
            val writeTime = diaryWriteTime(
                day = day,
                today = LocalDate.now(zone),
                nowMillis = now,
                zone = zone,
                keepMillis = boundData?.time,
            )
            val recordData: RecordData = DiaryRecordData(
                day = day.toString(),
                content = content,
                mood = mood.trim(),
                time = writeTime,
                weather = weather.trim(),
            )
            // Read once so the id, createdAt, create flag and expectedUpdatedAt all come from the
            // same snapshot, even if boundState changes while the coroutine runs.
            val existing = bound
            val trace = TraceEntity(
                id = existing?.id ?: UUID.randomUUID(),
                babyId = b.id,
                type = "diary",
                time = writeTime,
                recordData = "",
                note = "",
                photoPath = "",
                // An edit keeps the bound trace's creation time.
                createdAt = existing?.createdAt ?: now,
            )
            // expectedUpdatedAt = 0L for create (row is new); for an edit, the bound trace's
            // updatedAt, so a stale row throws TraceStaleException.
            model.save(
                trace = trace,
                data = recordData,
                isNew = existing == null,
                baseUpdatedAt = existing?.updatedAt ?: 0L,
            )
            // Navigation must happen on the main thread; immediate dispatch skips a re-post when
            // the coroutine is already there.
            withContext(Dispatchers.Main.immediate) {
                saveDiaryPop(navController, dayState)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates; the broad Exception handler below would
            // otherwise turn it into a form error.
            throw e
        } catch (e: TraceStaleException) {
            // A stale row shows the generic save-failed text directly, without going through
            // parentError.
            formError = context.getString(R.string.common_save_failed)
        } catch (e: Exception) {
            // Any other failure becomes a message built by parentError from the exception.
            formError = context.parentError(
                "Record",
                "保存日记失败",
                e,
                R.string.common_save_failed,
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the form never stays locked.
            saving = false
        }
    }
}

/**
 * Moves the bound diary to the recycle bin, then navigates with the returned id and time so the
 * move can be undone.
 */
private fun trashDiaryForm(
    scope: CoroutineScope,
    boundState: MutableState<TraceEntity?>,
    trashingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    model: RecordFormViewModel,
    context: Context,
    navController: NavHostController,
    formErrorState: MutableState<String?>,
) {
    val bound by boundState
    var trashing by trashingState
    val saving by savingState
    var formError by formErrorState

    // Throws IllegalStateException when nothing is bound, even before the busy check below.
    val trace = checkNotNull(bound) { "没有可移入回收站的日记" }
    // Trash and save exclude each other through the two flags.
    if (trashing || saving) return
    trashing = true
    scope.launch {
        try {
            // The bound updatedAt goes along with the id; the pair that comes back drives the undo
            // navigation.
            val (traceId, occurredAt) = model.trashForUndo(trace.id, trace.updatedAt)
            withContext(Dispatchers.Main.immediate) {
                undoTrashFromForm(navController, traceId, occurredAt)
            }
        } catch (e: CancellationException) {
            // Reset only on failure or cancellation; after success trashing stays true, so further
            // taps return early.
            trashing = false
            throw e
        } catch (e: Exception) {
            trashing = false
            formError = context.parentError(
                "Record",
                "日记移入回收站失败",
                e,
                R.string.common_unknown_error,
            )
        }
    }
}

/**
 * Hides a mood category, clears it from the form at once, then persists the hide in the
 * background.
 */
private fun hideMoodAndNotify(
    category: String,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    pendingMoodState: MutableState<String?>,
    moodInputState: MutableState<String>,
    moodEditingState: MutableState<Boolean>,
    moodState: MutableState<String>,
    boundDataState: MutableState<DiaryRecordData?>,
    context: Context,
) {
    val baby by babyState
    var pendingMood by pendingMoodState
    var moodInput by moodInputState
    var moodEditing by moodEditingState
    var mood by moodState
    val boundData by boundDataState

    // Throws before any state changes when no baby is chosen.
    val b = checkNotNull(baby) { "日记还没选定宝宝" }
    // Any pending mood choice is dropped once a category is hidden.
    pendingMood = null
    // A hidden category cannot stay in the edit field.
    if (moodInput.trim() == category) {
        moodInput = ""
        moodEditing = false
    }
    // moodAfterHide receives the current mood, the saved mood of the bound diary (null for a new
    // one) and the hidden category.
    mood = DiaryRules.moodAfterHide(mood, boundData?.mood, category)
    // Local fields are already updated, so the form reflects the hide without waiting for this
    // save.
    scope.launch {
        hideDiaryMood(context, b, category)
    }
}

/**
 * Same steps as hideMoodAndNotify, applied to the weather fields.
 */
private fun hideWeatherAndNotify(
    category: String,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    pendingWeatherState: MutableState<String?>,
    weatherInputState: MutableState<String>,
    weatherEditingState: MutableState<Boolean>,
    weatherState: MutableState<String>,
    boundDataState: MutableState<DiaryRecordData?>,
    context: Context,
) {
    val baby by babyState
    var pendingWeather by pendingWeatherState
    var weatherInput by weatherInputState
    var weatherEditing by weatherEditingState
    var weather by weatherState
    val boundData by boundDataState

    val b = checkNotNull(baby) { "日记还没选定宝宝" }
    // Any pending weather choice is dropped once a category is hidden.
    pendingWeather = null
    // A hidden category cannot stay in the edit field.
    if (weatherInput.trim() == category) {
        weatherInput = ""
        weatherEditing = false
    }
    // The saved weather of the bound diary is null when creating, so only the current value and
    // the category matter then.
    weather = DiaryRules.weatherAfterHide(weather, boundData?.weather, category)
    // Persisting the hide does not block the already updated form.
    scope.launch {
        hideDiaryWeather(context, b, category)
    }
}

/*
 * Draws the diary entry form as a stateless composable: a tappable day row, a warning when that
 * day already has an entry, a weather selector, a mood chip row with an inline custom input, and
 * the body text. Every value arrives as a parameter and every edit leaves through a callback, so
 * the caller owns the state and must pass back updated values before anything on screen changes.
 * The weather parameters default to the preset list, an empty selection and no-op handlers, so
 * callers that omit them get a weather row whose taps do nothing.
 */
/**
 * Field order on screen follows call order: day, optional warning, weather, mood, body.
 */
@Composable
fun DiaryFields(
    day: LocalDate,
    today: LocalDate,
    dayExists: Boolean,
    onDayClick: () -> Unit,
    moodOptions: List<String>,
    mood: String,
    customOpen: Boolean,
    customText: String,
    onMoodTap: (String) -> Unit,
    onMoodLongPress: (String) -> Unit,
    onCustomTap: () -> Unit,
    onCustomChange: (String) -> Unit,
    content: String,
    onContentChange: (String) -> Unit,
    weathers: List<String> = DiaryRules.presetWeathers,
    weather: String = "",
    weatherCustomOpen: Boolean = false,
    weatherCustomText: String = "",
    onWeatherTap: (String) -> Unit = {},
    onWeatherLongPress: (String) -> Unit = {},
    onWeatherCustomTap: () -> Unit = {},
    onWeatherCustomChange: (String) -> Unit = {},
) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // Day
    LinedField(
        label = stringResource(R.string.diary_day_label),
        onClick = onDayClick,
        clickTag = "action_diary_day",
        content = {},
        trailing = {
            FieldValue(
                text = dayWithWeekday(dayLabel(day, today, copy), day, copy),
            )
        },
    )
    // The warning is informational only; nothing here disables other fields or blocks input when
    // dayExists is true.
    if (dayExists) {
        Text(
            text = stringResource(R.string.diary_day_exists),
            color = palette.danger,
            fontSize = 13.sp,
            modifier = Modifier
                .padding(top = 6.dp)
                .testTag("text_diary_day_exists"),
        )
    }
    // Weather
    DiaryWeatherField(
        options = weathers,
        weather = weather,
        customOpen = weatherCustomOpen,
        customText = weatherCustomText,
        onTap = onWeatherTap,
        onLongPress = onWeatherLongPress,
        onCustomTap = onWeatherCustomTap,
        onCustomChange = onWeatherCustomChange,
    )
    // Mood: preset chips + custom input, label above the chips
    LinedField(
        label = stringResource(R.string.diary_mood_label),
        stacked = true,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each option becomes one chip; an entry equal to DiaryRules.CUSTOM_MOOD becomes the
            // custom slot instead of a preset.
            moodOptions.forEach { m ->
                val onCustom = m == DiaryRules.CUSTOM_MOOD
                // The custom slot shows the typed text while its input is open
                val label = when {
                    !onCustom -> diaryMoodLabel(m, copy)
                    // A blank typed text falls back to m, so an open but empty custom input still
                    // labels its chip with the CUSTOM_MOOD string rather than an empty label.
                    customOpen -> customText.ifBlank { m }
                    else -> m
                }
                // The custom chip is selected exactly when its input is open, whatever mood holds;
                // a preset chip compares mood with the raw option, not the localized label, so
                // mood must carry unlocalized names. Long presses on the custom slot are ignored,
                // and the mood font transformation applies to presets only.
                SketchChip(
                    text = label,
                    selected = if (onCustom) customOpen else mood == m,
                    testTag = "diary_mood_$m",
                    onClick = { if (onCustom) onCustomTap() else onMoodTap(m) },
                    onLongClick = { if (!onCustom) onMoodLongPress(m) },
                )
            }
        }
        // The input exists only while customOpen; its text reaches the caller unchanged through
        // onCustomChange.
        if (customOpen) {
            LineInput(
                value = customText,
                onValueChange = onCustomChange,
                placeholder = stringResource(R.string.diary_mood_custom_hint),
                testTag = "field_diary_mood_custom",
                singleLine = true,
                enabled = true,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
        }
    }
    // Body
    DiaryBody(content, onContentChange)
}

/*
 * Renders the weather picker as a wrapping row of chips, one per preset option plus a trailing
 * custom chip, with a text input below it that is shown only while the custom entry is open. All
 * state lives with the caller: the composable reads it from parameters and reports taps, long
 * presses and edits through callbacks.
 */
// Weather field of the diary form: its option chips and an optional custom text input.

@Composable
private fun DiaryWeatherField(
    options: List<String>,
    weather: String,
    customOpen: Boolean,
    customText: String,
    onTap: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onCustomTap: () -> Unit,
    onCustomChange: (String) -> Unit,
) {
    val copy = rememberUiCopy()
    LinedField(
        label = stringResource(R.string.diary_weather_label),
        stacked = true,
        labelNote = stringResource(R.string.diary_weather_note),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip shows the localized label from copy.diaryPreset, but selection and both
            // callbacks use the raw option string. So weather must hold raw values, and duplicate
            // options would both appear selected.
            options.forEach { option ->
                SketchChip(
                    diaryWeatherLabel(option, copy),
                    option == weather,
                    { onTap(option) },
                    "diary_weather_$option",
                    onLongClick = { onLongPress(option) },
                )
            }
            // The custom chip stays highlighted whenever customText is non-blank, even after the
            // input closes. It can therefore look selected alongside a preset chip that matches
            // weather.
            SketchChip(stringResource(R.string.diary_weather_custom_add), customText.isNotBlank() || customOpen, {
                onCustomTap()
            }, "diary_weather_custom")
        }
        // Closing the input only hides it here. customText is kept by the caller.
        if (customOpen) {
            LineInput(
                customText,
                onCustomChange,
                stringResource(R.string.diary_weather_custom_hint),
                "field_diary_weather_custom",
                true,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
        }
    }
}

/*
 * Builds the diary body editor as a composable private to this package file: a bordered card
 * holding a text field whose background is ruled with lines spaced to match the text's line
 * height. A character counter and a placeholder hint react to the current value. A strip of tape
 * overlaps the card's top-left corner.
 */
// Diary body editor: a ruled-paper background, the character counter,
// the hint text and the decorative tape.
@Composable
private fun DiaryBody(value: String, onChange: (String) -> Unit) {
    val p = LocalAppPalette.current
    val lineSp = 30.sp
    // The ruled lines are spaced by this pixel step, which equals the text's 30sp line height.
    // Bottom alignment with no trimming sets each row's glyphs at the bottom of its 30sp box, so
    // each rule falls under a text row.
    val lineStep = with(LocalDensity.current) { lineSp.toPx() }
    // This is eight 30sp rows (240sp) converted to dp, and it is used as the field's minimum
    // height.
    val lineHeightDp = with(LocalDensity.current) { (lineSp.value * 8f).sp.toDp() }
    // Code points are counted so that a surrogate pair counts once. For example, "a😀" has a length
    // of 3 but a count of 2.
    val chars = value.codePointCount(0, value.length)
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = p.ink,
        fontSize = 16.sp,
        lineHeight = lineSp,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Bottom,
            trim = LineHeightStyle.Trim.None,
        ),
    )
    Box(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .sketchCard(p.surface, p.ink, 8.dp, 57)
                .padding(start = 18.dp, top = 10.dp, end = 12.dp, bottom = 14.dp),
        ) {
            // The counter is hidden for empty or whitespace-only text.
            if (value.isNotBlank()) {
                Text(
                    text = "$chars/2000",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .testTag("text_diary_body_count"),
                    color = p.ink3,
                    fontSize = 13.sp,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                textStyle = style,
                cursorBrush = SolidColor(p.accent),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp)
                    .heightIn(min = lineHeightDp)
                    .drawBehind {
                        val stroke = 1.dp.toPx()
                        // The first rule starts one step down, under the first row, rather than at
                        // the top edge.
                        var y = lineStep
                        // The 0.5px slack keeps a rule that lands exactly on the bottom edge from
                        // being dropped by float rounding. For example, a height of 480px with a
                        // 60px step draws rules at 60, 120, …, 480.
                        while (y <= size.height + 0.5f) {
                            // Each rule is raised by its stroke width so it stays inside the
                            // field's bounds.
                            drawLine(
                                color = p.line,
                                start = Offset(0f, y - stroke),
                                end = Offset(size.width, y - stroke),
                                strokeWidth = stroke,
                            )
                            y += lineStep
                        }
                    }
                    .testTag("field_diary_body"),
                decorationBox = { inner ->
                    Box(Modifier.padding(end = 4.dp)) {
                        // The hint appears only for an empty value, so whitespace-only text shows
                        // neither the hint nor the counter. It reuses the body style so it sits on
                        // the first ruled row.
                        if (value.isEmpty()) {
                            Text(
                                text = stringResource(R.string.diary_body_hint),
                                style = style.copy(color = p.ink3),
                            )
                        }
                        inner()
                    }
                },
            )
        }
        // The tape is placed after the card in the outer Box, so it draws on top of the card's
        // corner. The negative offset pushes it past the corner, and the rotation only affects
        // drawing, not layout.
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = (-8).dp, y = (-8).dp)
                .graphicsLayer { rotationZ = -10f }
                .size(width = 62.dp, height = 18.dp),
        )
    }
}

// State holders read and written by the diary form parts above.
private fun writeEntity(state: MutableState<TraceEntity?>, entity: TraceEntity?) { state.value = entity }
private fun writeRecordData(state: MutableState<DiaryRecordData?>, data: DiaryRecordData?) { state.value = data }
private fun writeDate(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }
private fun writeMood(state: MutableState<String>, value: String) { state.value = value }
private fun writeTitle(state: MutableState<String>, value: String) { state.value = value }
private fun writeContent(state: MutableState<String>, value: String) { state.value = value }
private fun writeWeather(state: MutableState<String>, value: String) { state.value = value }
private fun writeNote(state: MutableState<String>, value: String) { state.value = value }
private fun writeSnapshot(state: MutableState<DiarySnapshot?>, snapshot: DiarySnapshot) { state.value = snapshot }
private fun writeLabel(state: MutableState<String?>, label: String?) { state.value = label }
private fun readEntities(state: State<List<TraceEntity>>): List<TraceEntity> = state.value
