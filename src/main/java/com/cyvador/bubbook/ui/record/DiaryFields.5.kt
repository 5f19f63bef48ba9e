/*
 * Draws the diary entry form as a stateless composable: a tappable day row, a warning when that
 * day already has an entry, a weather selector, a mood chip row with an inline custom input, and
 * the body text. Every value arrives as a parameter and every edit leaves through a callback, so
 * the caller owns the state and must pass back updated values before anything on screen changes.
 * The weather parameters default to the preset list, an empty selection and no-op handlers, so
 * callers that omit them get a weather row whose taps do nothing.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.LocalDate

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
        clickTestTag = "action_diary_day",
        labelSnap = {},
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
        weathers = weathers,
        weather = weather,
        weatherCustomOpen = weatherCustomOpen,
        weatherCustomText = weatherCustomText,
        onWeatherTap = onWeatherTap,
        onWeatherLongPress = onWeatherLongPress,
        onWeatherCustomTap = onWeatherCustomTap,
        onWeatherCustomChange = onWeatherCustomChange,
    )
    // Mood: preset chips + custom input, label above the chips
    LinedField(
        label = stringResource(R.string.diary_mood_label),
        labelBelow = true,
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
                    !onCustom -> localizeMoodName(m, copy)
                    // A blank typed text falls back to m, so an open but empty custom input still
                    // labels its chip with the CUSTOM_MOOD string rather than an empty label.
                    customOpen -> customText.ifBlank { m }
                    else -> m
                }
                // The custom chip is selected exactly when its input is open, whatever mood holds;
                // a preset chip compares mood with the raw option, not the localized label, so
                // mood must carry unlocalized names. Long presses on the custom slot are ignored,
                // and the mood font transformation applies to presets only.
                PillChip(
                    text = label,
                    selected = if (onCustom) customOpen else mood == m,
                    dense = true,
                    labelVisualTransformation =
                        if (!onCustom) moodFontVisualTransformation() else VisualTransformation.None,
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
                enabled = true,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
        }
    }
    // Body
    DiaryBody(content, onContentChange)
}
