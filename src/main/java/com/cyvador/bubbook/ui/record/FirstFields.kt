/*
 * Renders the inputs for a "first" record: a tappable time hero, preset chips, a custom-text line,
 * a note and a photo row. It holds no state of its own; values come in as parameters and every
 * edit goes back through callbacks. The `custom` flag decides whether the selected preset chip or
 * the custom text is shown as active.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.FirstPresets
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.i18n.firstPresetLabelRes

/** 第一次：hero 时间、预设芯片、自定义文案、备注与照片。 */
@Composable
fun FirstFields(
    preset: String,
    custom: Boolean,
    customText: String,
    used: Set<String>,
    time: Long,
    note: String,
    photoPath: String,
    onPreset: (String) -> Unit,
    onCustomText: (String) -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // Tapping the hero only calls onTimeClick; the time itself changes only when the caller passes
    // a new `time`.
    RecordHero(stringResource(R.string.form_first_when), {}, Modifier.padding(top = 14.dp),
        onClick = onTimeClick, testTag = "field_record_time") { HeroTime(time, 34.sp) }
    LinedField(stringResource(R.string.form_first_which)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each key in KEYS must have a label resource, or composing throws. Its index gives
            // test tags chip_first_0, chip_first_1 and so on.
            FirstPresets.KEYS.forEachIndexed { i, key ->
                val label = firstPresetLabelRes(key)?.let { stringResource(it) }
                    ?: error("第一次预置没有文案: $key")
                // A chip is selected only outside custom mode. A used key's label gets " · " and
                // the "used" text appended.
                SketchChip(
                    if (key in used) "$label · ${stringResource(R.string.form_first_used)}" else label,
                    !custom && preset == key,
                    { onPreset(key) },
                    testTag = "chip_first_$i",
                )
            }
        }
    }
    LinedField(stringResource(R.string.form_first_custom)) {
        // Outside custom mode the line shows empty, but the caller keeps customText.
        val s = if (custom) customText else ""
        // On focus outside custom mode, the kept customText is sent back through onCustomText.
        LineInput(
            s, onCustomText, stringResource(R.string.form_first_custom_hint),
            "field_first_custom", true,
            onFocus = { if (!custom) onCustomText(customText) },
        )
    }
    NoteLine(note, onNoteChange, stringResource(R.string.form_first_note_hint))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}
