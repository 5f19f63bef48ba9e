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
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.DiaryMoodHides
import com.cyvador.bubbook.data.datastore.DiaryWeatherHides
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.takeCodePoints
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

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
            bindDiary(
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
            formError.value = parentError(
                context,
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
                { confirmDelete(scope, bound, trashing, saving, viewModel, context, navController, formError) },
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
            saveDiary(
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
                dayTaken = clash,
                onPickDay = { pickDay.value = true },
                moods = diaryMoodOptions(history, if (customOpen.value) "" else mood.value, hidden.value),
                mood = mood.value,
                customOpen = customOpen.value,
                customMood = customText.value,
                onToggleMood = { picked ->
                    customOpen.value = false
                    mood.value = if (mood.value == picked) "" else picked
                },
                onHideMood = { hideMood.value = it },
                onOpenCustom = {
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
                customWeather = weatherCustomText.value,
                onToggleWeather = { picked ->
                    weatherCustomOpen.value = false
                    weather.value = if (weather.value == picked) "" else picked
                },
                onHideWeather = { hideWeather.value = it },
                onOpenWeatherCustom = {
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
                onDayPicked(
                    traceId, dirty, baby, diaries, bound, content, mood, weather, boundData, day,
                    customOpen, customText, weatherCustomOpen, weatherCustomText, recordedBy, opened,
                    LocalDate.parse(ymd),
                )
            },
            markedDays = byDay.keys.map { LocalDate.parse(it) }.toSet(),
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
                closeDiary(navController)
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
            destructive = true,
            onConfirm = {
                confirmMoodHide(name, scope, baby, hideMood, customText, customOpen, mood, boundData, context)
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
            destructive = true,
            onConfirm = {
                confirmWeatherHide(
                    name, scope, baby, hideWeather, weatherCustomText, weatherCustomOpen, weather, boundData, context,
                )
            },
            onDismiss = { hideWeather.value = null },
        )
    }
}

/**
 * Stateless form body: it renders the values it is given and sends every edit back to
 * DiaryFormScreen through the callbacks.
 */
@Composable
private fun DiaryFields(
    day: LocalDate,
    today: LocalDate,
    dayTaken: Boolean,
    onPickDay: () -> Unit,
    moods: List<String>,
    mood: String,
    customOpen: Boolean,
    customMood: String,
    onToggleMood: (String) -> Unit,
    onHideMood: (String) -> Unit,
    onOpenCustom: () -> Unit,
    onCustomChange: (String) -> Unit,
    content: String,
    onContentChange: (String) -> Unit,
    weathers: List<String>,
    weather: String,
    weatherCustomOpen: Boolean,
    customWeather: String,
    onToggleWeather: (String) -> Unit,
    onHideWeather: (String) -> Unit,
    onOpenWeatherCustom: () -> Unit,
    onWeatherCustomChange: (String) -> Unit,
) {
    // The first card groups the day row with the mood and weather chips; the story has a card of
    // its own below.
    SectionCard(title = stringResource(R.string.diary_when_and_how), tag = "section_diary_when") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dayLabel(day, today, rememberUiCopy()),
                modifier = Modifier
                    .weight(1f)
                    .testTag("field_diary_day_readonly"),
            )
            TextButton(
                onClick = onPickDay,
                modifier = Modifier.testTag("formfield_diary_pick_day"),
            ) { Text(stringResource(R.string.diary_change_day)) }
        }
        // The warning shows the same clash flag that disables saving.
        if (dayTaken) {
            Text(
                stringResource(R.string.diary_day_exists),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.diary_mood_label), style = MaterialTheme.typography.labelLarge)
        PillRow(gap = 8) {
            for (option in moods) {
                // A chip counts as selected only while the custom input is closed, so custom text
                // that matches a chip does not also highlight that chip.
                FilterChip(
                    selected = !customOpen && mood == option,
                    onClick = { onToggleMood(option) },
                    label = { Text(option) },
                    modifier = Modifier
                        .testTag("formfield_diary_mood_$option")
                        .combinedClickable(
                            onClick = { onToggleMood(option) },
                            onLongClick = if (option in PRESET_MOODS) null else ({ onHideMood(option) }),
                        ),
                )
            }
            // The custom chip shows the typed text only when the input is open and holds something
            // besides spaces; otherwise it shows the default label.
            val activeCustom = customOpen && customMood.isNotBlank()
            FilterChip(
                selected = customOpen,
                onClick = onOpenCustom,
                label = {
                    if (activeCustom) Text(customMood)
                    else Text("\u270f\ufe0f " + stringResource(R.string.diary_mood_custom_add))
                },
                modifier = Modifier.testTag("formfield_diary_mood_custom"),
            )
        }
        // The input exists only while the custom chip is open.
        if (customOpen) {
            AppTextField(
                value = customMood,
                onValueChange = onCustomChange,
                placeholder = stringResource(R.string.diary_mood_custom_hint),
                maxLines = 1,
                testTag = "formfield_diary_mood_custom_input",
            )
        }

        // Weather repeats the mood layout: chips, then a custom chip, then an optional input.
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.diary_weather_label), style = MaterialTheme.typography.labelLarge)
        PillRow(gap = 8) {
            for (option in weathers) {
                FilterChip(
                    selected = !weatherCustomOpen && weather == option,
                    onClick = { onToggleWeather(option) },
                    label = { Text(option) },
                    modifier = Modifier
                        .testTag("formfield_diary_weather_$option")
                        .combinedClickable(
                            onClick = { onToggleWeather(option) },
                            onLongClick = if (option in PRESET_WEATHERS) null else ({ onHideWeather(option) }),
                        ),
                )
            }
            val activeWeatherCustom = weatherCustomOpen && customWeather.isNotBlank()
            FilterChip(
                selected = weatherCustomOpen,
                onClick = onOpenWeatherCustom,
                label = {
                    if (activeWeatherCustom) Text(customWeather)
                    else Text("\u270f\ufe0f " + stringResource(R.string.diary_weather_custom_add))
                },
                modifier = Modifier.testTag("formfield_diary_weather_custom"),
            )
        }
        if (weatherCustomOpen) {
            AppTextField(
                value = customWeather,
                onValueChange = onWeatherCustomChange,
                placeholder = stringResource(R.string.diary_weather_custom_hint),
                maxLines = 1,
                testTag = "formfield_diary_weather_custom_input",
            )
        }
    }

    // The story field starts at four lines; its length limit is applied by the caller's
    // onContentChange.
    SectionCard(title = stringResource(R.string.diary_today_story), tag = "section_diary_story") {
        AppTextField(
            value = content,
            onValueChange = onContentChange,
            placeholder = stringResource(R.string.diary_body_hint),
            minLines = 4,
            testTag = "formfield_diary_content",
        )
        Text(
            stringResource(R.string.diary_story_helper),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Preset moods first, then the custom ones; a current custom mood outside the recent history is kept in the list.
private fun diaryMoodOptions(history: List<String>, current: String, hidden: Set<String>): List<String> {
    // current is added in front only if it is a new custom name: not blank, not a preset mood or
    // weather, not hidden, and not among the first MOOD_MAX_CUSTOM history entries. With history
    // [a, b] and current x, the tail becomes [x, a, b].
    val tail = if (
        current.isBlank() ||
        current in PRESET_MOODS ||
        current in DiaryRules.WEATHERS ||
        current in hidden ||
        current in history.take(MOOD_MAX_CUSTOM)
    ) {
        history
    } else {
        // Any later copy of current is removed so it cannot appear twice.
        listOf(current) + history.filterNot { it == current }
    }
    // sortedBy is stable, so names of equal priority keep their history order; a priority of
    // Int.MAX_VALUE is replaced by Int.MAX_VALUE / 2 before comparing.
    return PRESET_MOODS + tail.sortedBy { name ->
        val priority = moodPriority(name)
        if (priority == Int.MAX_VALUE) Int.MAX_VALUE / 2 else priority
    }
}

/**
 * Weather version of diaryMoodOptions: presets are DiaryRules.WEATHERS, preset moods are excluded,
 * and the recent window is WEATHER_MAX_CUSTOM.
 */
private fun diaryWeatherOptions(history: List<String>, current: String, hidden: Set<String>): List<String> {
    // current is added in front only if it is not blank, not a preset weather or mood, not hidden,
    // and not already among the recent custom weathers.
    val tail = if (
        current.isBlank() ||
        current in DiaryRules.WEATHERS ||
        current in PRESET_MOODS ||
        current in hidden ||
        current in history.take(DiaryRules.WEATHER_MAX_CUSTOM)
    ) {
        history
    } else {
        listOf(current) + history.filterNot { it == current }
    }
    // Same stable priority sort as for moods, with weatherPriority instead of moodPriority.
    return DiaryRules.WEATHERS + tail.sortedBy { name ->
        val priority = weatherPriority(name)
        if (priority == Int.MAX_VALUE) Int.MAX_VALUE / 2 else priority
    }
}
