/*
 * Compose pieces for recording medication: a unit picker, an add-medicine dialog, and the
 * medication form fields with their dose line. The dialog owns the name, unit, custom-unit flag
 * and error as remembered state and hands them down to its body, while MedicineUnitChips and
 * MedicineFields hold no state and report every tap back through callbacks. Preset unit keys are
 * shown through TonicUnits labels. A custom unit is whatever text the user typed. In
 * MedicineFields an as-needed unit swaps the dose stepper for a capsule and hint.
 * CareNameFields is the shared name-chip section.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CapsuleTone
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.SketchCapsule
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Medication unit picker: a chip per preset in [units] plus a custom chip.
 * The single-line input for a self-defined unit only exists while
 * [customSelected] is true, so it is tracked by the caller rather than derived
 * from [unit].
 */
@Composable
internal fun MedicineUnitChips(
    units: List<String>,
    unit: String,
    customSelected: Boolean,
    onPreset: (String) -> Unit,
    onCustomClick: () -> Unit,
    onCustomChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.record_medicine_unit),
            color = palette.ink2,
            fontSize = 16.sp,
        )
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A preset chip is selected only when custom mode is off and the unit matches. With
            // unit "ml" and customSelected true, the custom chip is selected and the "ml" chip is
            // not.
            units.forEach { k ->
                SketchChip(
                    text = stringResource(TonicUnits.label(k)),
                    selected = !customSelected && unit == k,
                    onClick = { onPreset(k) },
                    testTag = "chip_medicine_unit_$k",
                )
            }
            SketchChip(
                text = stringResource(R.string.record_medicine_unit_custom),
                selected = customSelected,
                onClick = onCustomClick,
                testTag = "chip_medicine_unit_custom",
            )
        }

        // The input edits the same unit string the preset chips compare against. Whatever unit is
        // current when custom is chosen shows up in the field, and typed text goes straight to
        // onCustomChange.
        if (customSelected) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .paperRule(palette.line)
                    .padding(top = 8.dp, bottom = 6.dp),
            ) {
                LineInput(
                    value = unit,
                    onValueChange = onCustomChange,
                    placeholder = stringResource(R.string.record_medicine_unit_hint),
                    testTag = "field_medicine_unit_custom",
                    singleLine = true,
                )
            }
        }
    }
}

/**
 * Dialog for adding a medicine: a name line and a unit that is either one of
 * [units] or typed in. [onConfirm] receives the name and unit and returns null
 * on success, or an error message to show.
 */
@Composable
internal fun AddMedicineDialog(
    units: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (name: String, unit: String) -> String?,
    title: String = stringResource(R.string.record_add_medicine),
    nameHint: String = stringResource(R.string.record_add_name),
    initialName: String = "",
    initialUnit: String = "ml",
    note: String? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Each remember here has no key, so the initial values are read only on first composition. If
    // initialName or initialUnit change while the dialog stays open, the fields keep their old
    // values.
    val name = remember { mutableStateOf(initialName) }
    val unit = remember { mutableStateOf(initialUnit) }
    // Custom only when the initial unit isn't a preset — then start on the input line.
    val customUnit = remember { mutableStateOf(initialUnit.isNotEmpty() && initialUnit !in units) }
    val error = remember { mutableStateOf<String?>(null) }
    val palette = LocalAppPalette.current
    // Keyed on onConfirm, so a new callback gets a new click lambda, while the same callback keeps
    // one lambda across recompositions.
    val onConfirmClick = remember(onConfirm) {
        {
            val err = onConfirm(name.value, unit.value)
            // A null result leaves error as it was and does not call onDismiss. Closing the dialog
            // after a successful confirm is up to the code that supplies the callbacks.
            if (err != null) error.value = err
        }
    }
    SketchDialogWindow(
        onDismissRequest = onDismiss,
    ) {
        // The body gets the state holders themselves rather than their values, so edits made
        // inside it land in the state that onConfirmClick reads.
        AddMedicineDialogBody(
            palette = palette,
            title = title,
            units = units,
            onConfirmClick = onConfirmClick,
            name = name,
            error = error,
            unit = unit,
            customUnit = customUnit,
            note = note,
            onDelete = onDelete,
            onDismiss = onDismiss,
            nameHint = nameHint,
        )
    }
}

/**
 * Medication form fields: the name chips, time, note and photo from
 * [CareNameFields], with the dose amount (or the as-needed capsule) below.
 */
@Composable
internal fun MedicineFields(
    names: List<String>,
    orphanName: String,
    selected: String,
    amount: Double,
    unit: String,
    time: Long,
    note: String,
    photoPath: String,
    notePlaceholder: String,
    onSelect: (String) -> Unit,
    onAddClick: () -> Unit,
    onLongClickName: (String) -> Unit,
    onAmountChange: (Double) -> Unit,
    onAmountClick: () -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    timeSet: Boolean,
    modifier: Modifier = Modifier,
    asNeededNoted: Boolean = true,
    onUnitClick: () -> Unit = {},
) {
    // The unit decides both whether the as-needed branch is used and how snapTonicAmount treats
    // the amount. Changing the unit alone can change what the dose line shows.
    val asNeeded = TonicUnits.isAsNeeded(unit)
    val snappedAmount = snapTonicAmount(amount, unit)
    // Preset units show their localized label; custom units show as typed.
    val unitLabel = if (unit in TonicUnits.ALL) stringResource(TonicUnits.label(unit)) else unit
    Column(modifier = modifier.fillMaxWidth()) {
        // The orphan name is wrapped as a list of at most one element: an empty string gives an
        // empty list. The predicate passed next reports whether a name is in names.
        CareNameFields(
            IllustrationKind.Medicine,
            stringResource(R.string.form_medicine_which),
            names,
            if (orphanName.isEmpty()) emptyList() else listOf(orphanName),
            selected,
            { it in names },
            stringResource(R.string.form_medicine_long_press),
            "chip_medicine",
            "action_medicine_add",
            stringResource(R.string.form_medicine_time),
            time,
            timeSet,
            note,
            photoPath,
            notePlaceholder,
            onSelect,
            onAddClick,
            onLongClickName,
            onTimeClick,
            onNoteChange,
            onPickPhoto,
            onRemovePhoto,
        ) {
            // The dose line appears only once a name is selected: the as-needed section, or the
            // stepper whose value opens the typed-dose dialog.
            MedicineAmountField(
                selected, asNeeded, asNeededNoted, onUnitClick, snappedAmount, unitLabel, onAmountChange, unit,
                onAmountClick,
            )
        }
    }
}

/**
 * The as-needed capsule with a hint beside it. While [noted] the hint is plain
 * text; otherwise it is tappable and calls [onClick].
 */
@Composable
internal fun AsNeededAmount(
    noted: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        SketchCapsule(
            stringResource(R.string.record_medicine_unit_as_needed),
            CapsuleTone.Warm,
            "field_medicine_amount_as_needed",
        )
        // The hint is limited to two lines of 16sp, which keeps the row next to the capsule at
        // most two lines tall.
        Text(
            text = stringResource(
                if (noted) R.string.record_medicine_as_needed_note
                else R.string.record_medicine_as_needed_tap_num
            ),
            color = if (noted) palette.ink3 else palette.ink2,
            fontSize = 13.sp,
            lineHeight = 16.sp,
            maxLines = 2,
            modifier = Modifier
                .padding(start = 6.dp)
                .then(
                    if (noted) {
                        // This branch uses the same 4dp horizontal padding as the tappable branch,
                        // so the text sits in the same place whether or not it can be tapped.
                        Modifier.padding(horizontal = 4.dp)
                    } else {
                        // appClickable comes before the inner padding and wrapContentHeight. The
                        // padding and the centered text therefore fall inside the click region,
                        // which is at least 44dp tall.
                        Modifier
                            .heightIn(min = 44.dp)
                            .appClickable(onClick = onClick)
                            .padding(horizontal = 4.dp)
                            .wrapContentHeight(Alignment.CenterVertically)
                    }
                )
                .testTag("action_medicine_as_needed_note"),
        )
    }
}

/**
 * 护理名称区（药品等共用）：主角行里一排名称 chip（已知名称 + 孤儿名称）和「添加」chip，
 * 下接长按提示、调用方的 [content]（如剂量行），再是时间、备注与照片行。
 * 只有 [isKnown] 为真的名称响应长按编辑。
 */
@Composable
internal fun CareNameFields(
    kind: IllustrationKind,
    label: String,
    names: List<String>,
    orphans: List<String>,
    selected: String,
    isKnown: (String) -> Boolean,
    longPressHint: String,
    chipTagPrefix: String,
    addTag: String,
    timeLabel: String,
    time: Long,
    timeSet: Boolean,
    note: String,
    photoPath: String,
    notePlaceholder: String,
    onSelect: (String) -> Unit,
    onAddClick: () -> Unit,
    onLongClickName: (String) -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    content: @Composable () -> Unit,
) {
    val palette = LocalAppPalette.current
    RecordHero(
        label = label,
        glyph = { Illustration(kind = kind, size = 40.dp) },
    ) {
        FlowRow(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            (names + orphans).forEachIndexed { i, name ->
                SketchChip(
                    text = name,
                    selected = name == selected,
                    onClick = { onSelect(name) },
                    testTag = "${chipTagPrefix}_$i",
                    onLongClick = if (isKnown(name)) ({ onLongClickName(name) }) else null,
                )
            }
            SketchChip(
                text = stringResource(R.string.record_add_name),
                selected = false,
                onClick = onAddClick,
                testTag = addTag,
                add = true,
            )
        }
    }
    Text(
        text = longPressHint,
        color = palette.ink3,
        fontSize = 12.5.sp,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    content()
    TimeLine(
        label = timeLabel,
        millis = if (timeSet) time else 0L,
        onClick = onTimeClick,
        testTag = "field_record_time",
        emptyText = stringResource(R.string.form_time_on_save),
    )
    NoteLine(value = note, onValueChange = onNoteChange, placeholder = notePlaceholder)
    PhotoLine(photoPath = photoPath, onPick = onPickPhoto, onRemove = onRemovePhoto)
}
