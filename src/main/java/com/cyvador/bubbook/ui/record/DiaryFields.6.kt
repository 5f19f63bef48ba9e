/*
 * Renders the weather picker as a wrapping row of chips, one per preset option plus a trailing
 * custom chip, with a text input below it that is shown only while the custom entry is open. All
 * state lives with the caller: the composable reads it from parameters and reports taps, long
 * presses and edits through callbacks.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.i18n.rememberUiCopy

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
        optional = true,
        tip = stringResource(R.string.diary_weather_note),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip shows the localized label from copy.diaryPreset, but selection and both
            // callbacks use the raw option string. So weather must hold raw values, and duplicate
            // options would both appear selected.
            options.forEach { option ->
                DiaryChip(
                    copy.diaryPreset(option),
                    option == weather,
                    onLongClick = { onLongPress(option) },
                ) { onTap(option) }
            }
            // The custom chip stays highlighted whenever customText is non-blank, even after the
            // input closes. It can therefore look selected alongside a preset chip that matches
            // weather.
            DiaryChip(stringResource(R.string.diary_weather_custom_add), customText.isNotBlank() || customOpen) {
                onCustomTap()
            }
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
