/*
 * Emits one chip per weather option into the enclosing flow row, followed by a final chip for
 * custom weather text. A preset or listed chip is highlighted only while custom entry is closed,
 * and the custom chip is highlighted whenever it is open. Because of this, at most one kind of
 * selection shows at a time. Tap and long-press handlers are wrapped in remember, keyed on the
 * handler and the value, so each chip keeps the same lambda across recompositions.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.diaryWeatherLabel

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DiaryWeatherFieldContent(
    options: List<String>,
    copy: UiCopy,
    weather: String,
    customText: String,
    customOpen: Boolean,
    onTap: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onCustomTap: () -> Unit,
) {
    options.forEachIndexed { index, item ->
        val preset = item in DiaryRules.presetWeathers
        val label = diaryWeatherLabel(item, copy)
        // If weather is "Sunny" and customOpen is true, no option chip is selected, even the
        // "Sunny" one.
        val selected = !customOpen && weather == item
        val onClick = remember(onTap, item) { { onTap(item) } }
        // Tags follow list position, so reordering options changes which item a given tag points
        // to.
        val tag = "action_diary_weather_$index"
        // Only non-preset weathers get a long-press action.
        val onLongClick =
            if (preset) {
                null
            } else {
                remember(onLongPress, item) { { onLongPress(item) } }
            }
        SketchChip(
            text = label,
            selected = selected,
            onClick = onClick,
            testTag = tag,
            onLongClick = onLongClick,
            content = weatherOptionIcon(item),
        )
    }
    // Trimming means "  rain " displays as "rain", and whitespace-only text counts as empty.
    val trimmedCustom = customText.trim()
    // The custom chip shows the typed weather once it is non-empty and not one of the presets.
    val showCustomSelected =
        customOpen && trimmedCustom.isNotEmpty() && trimmedCustom !in DiaryRules.presetWeathers
    val customLabel =
        if (showCustomSelected) {
            trimmedCustom
        } else {
            // This label is used while custom entry is closed, empty, or equal to a preset.
            stringResource(R.string.diary_weather_custom_add)
        }
    val customLongClick =
        if (showCustomSelected) {
            // Long-press receives the trimmed text, matching what the chip displays.
            remember(onLongPress, trimmedCustom) { { onLongPress(trimmedCustom) } }
        } else {
            null
        }
    SketchChip(
        text = customLabel,
        selected = customOpen,
        onClick = onCustomTap,
        testTag = "action_diary_weather_custom",
        onLongClick = customLongClick,
        content =
            if (showCustomSelected) {
                typedWeatherIcon(trimmedCustom)
            } else {
                null
            },
    )
}
