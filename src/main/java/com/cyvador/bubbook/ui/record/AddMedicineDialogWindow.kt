/*
 * Edits a medicine name and unit directly in MutableState holders that the caller owns, so every
 * keystroke or chip tap writes straight into the caller's state. Every edit also clears
 * inputError, so an error message shown after a submit disappears as soon as anything changes. The
 * same submit callback runs from the keyboard's Done action and from the confirm button. Because
 * the class implements a composable BoxScope lambda, an instance can be passed wherever box
 * content is expected.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchNoteSurface
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.AppPalette

// Dialog window content for adding or editing a medicine: name field, unit chips, error line and actions.
@Composable
internal fun AddMedicineDialogBody(
    palette: AppPalette,
    title: String,
    units: List<String>,
    onConfirmClick: () -> Unit,
    name: MutableState<String>,
    error: MutableState<String?>,
    unit: MutableState<String>,
    customUnit: MutableState<Boolean>,
    note: String?,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
    nameHint: String,
) {
    val submit = onConfirmClick
    val inputError = error
    val customSelected = customUnit
    val deleteText = onDelete?.let { stringResource(R.string.action_delete) }
    val confirmText = stringResource(R.string.clock_confirm)
    run {
        SketchNoteSurface {
            Text(title, color = palette.ink, fontSize = 19.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp)
            // 说明（有时）写在标题下。
            note?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = palette.ink3, fontSize = 13.sp) }
            Box(modifier = Modifier.fillMaxWidth(1f).paperRule(palette.line).padding(top = 14.dp, bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                // The change handler stores the text and clears any error in one step, and onSend
                // sends Done-key presses to the same submit as the confirm button.
                LineInput(name.value, { name.value = it; inputError.value = null }, nameHint, "field_medicine_name", true, imeAction = ImeAction.Done, onDone = submit)
            }
            MedicineUnitChips(
                units,
                unit.value,
                customSelected.value,
                {
                    // Choosing a preset chip replaces the unit and turns custom mode off.
                    unit.value = it
                    customSelected.value = false
                    inputError.value = null
                },
                {
                    // Switching to a custom unit starts from an empty value
                    if (!customSelected.value) {
                        // This runs only on the first switch into custom mode. For example, with
                        // "mg" selected, one tap sets the unit to "" and a second tap keeps
                        // whatever has been typed since.
                        customSelected.value = true
                        unit.value = ""
                    }
                    inputError.value = null
                },
                {
                    // The typed text becomes the unit, and custom mode stays on.
                    unit.value = it
                    inputError.value = null
                },
                modifier = Modifier.padding(top = 12.dp),
            )
            // The error line is drawn only while inputError is non-null, so setting it to null
            // removes the line.
            inputError.value?.let { Text(it, modifier = Modifier.padding(top = 4.dp), color = palette.danger, fontSize = 13.sp) }
            Row(
                modifier = Modifier.fillMaxWidth(1f).padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delete appears only when both the label and the callback are given. Otherwise
                // only cancel and confirm are shown.
                if (deleteText != null && onDelete != null) TextAction(deleteText, onDelete, "action_medicine_delete", tone = TextTone.Danger)
                TextAction(stringResource(R.string.clock_cancel), onDismiss, "action_medicine_cancel")
                // Because of spacedBy with End, the actions sit at the right edge in the order
                // delete, cancel, confirm.
                TextAction(confirmText, submit, "action_medicine_confirm", tone = TextTone.Go)
            }
        }
    }
}
