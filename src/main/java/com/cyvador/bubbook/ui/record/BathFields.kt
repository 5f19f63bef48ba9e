/*
 * Draws the bath record form as four sections: a tappable time header, a row of tag chips, a note
 * line and a photo line. It keeps no state of its own; selection, time, note and photo all come in
 * as parameters, and every edit goes back out through a callback for the caller to apply.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip

/**
 * Emits its sections as siblings with no wrapping layout, so the caller's container decides how
 * they stack.
 */
@Composable
fun BathFields(
    selectedTags: Set<String>,
    customNames: List<String>,
    extraTags: List<String>,
    time: Long,
    note: String,
    photoPath: String,
    onToggleTag: (String) -> Unit,
    onAddClick: () -> Unit,
    onLongClickCustom: (String) -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // Tapping anywhere on the header calls onTimeClick; the time is only displayed here, never
    // edited.
    RecordHero(
        label = stringResource(R.string.form_bath_time),
        glyph = { BathDraw(modifier = Modifier.fillMaxSize()) },
        onClick = onTimeClick,
        testTag = "field_record_time",
    ) { HeroTime(time, fontSize = 44.sp) }
    // Presets and custom names first, then any extra tags not already listed
    val tags = BATH_PRESETS + customNames + extraTags.filter { it !in BATH_PRESETS && it !in customNames }
    LinedField(
        label = stringResource(R.string.form_bath_tags),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Test tags follow list position, so chip_bath_0 is the first preset. Only chips whose
            // text is in customNames get a long-click handler.
            tags.forEachIndexed { i, tag ->
                SketchChip(
                    text = tag,
                    selected = tag in selectedTags,
                    onClick = { onToggleTag(tag) },
                    testTag = "chip_bath_$i",
                    onLongClick = if (tag in customNames) ({ onLongClickCustom(tag) }) else null,
                )
            }
            // The add chip always comes last and is never shown as selected.
            SketchChip(
                text = stringResource(R.string.form_bath_new_tag),
                selected = false,
                onClick = onAddClick,
                testTag = "action_bath_add_tag",
                add = true,
            )
        }
    }
    NoteLine(
        value = note,
        onValueChange = onNoteChange,
        placeholder = stringResource(R.string.copy_e_g_water_was_just_right),
    )
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}

/** 洗澡主角行左边的小澡盆插画（56dp 见方）。 */
@Composable
fun BathDraw(modifier: Modifier = Modifier) {
    Box(modifier = Modifier.size(56.dp)) {
        Illustration(kind = IllustrationKind.Bath, size = 56.dp, modifier = modifier)
    }
}
