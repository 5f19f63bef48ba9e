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
