/*
 * Renders the medicine dose row. Nothing shows until a medicine is chosen; after that a lined
 * field holds either the as-needed section or a stepper. The stepper's minus and plus compute the
 * next dose from the snapped amount and unit, and each is enabled only strictly inside that unit's
 * floor and ceiling.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchStepper

/**
 * 药品剂量栏：选中药品后才显示；按需用药时显示按需区，否则显示数字步进器，
 * 步进上下限见 [amountFloor] / [amountCeiling]。
 */
@Composable
fun MedicineAmountField(
    selected: String,
    asNeeded: Boolean,
    asNeededFixed: Boolean,
    onUseNumber: () -> Unit,
    snapped: Double,
    unitLabel: String,
    onAmountChange: (Double) -> Unit,
    unit: String,
    onAmountClick: () -> Unit,
) {
    // A blank selection, meaning empty or whitespace, returns before anything is composed, so
    // neither the label nor the stepper appears.
    if (selected.isBlank()) return
    LinedField(stringResource(R.string.form_medicine_amount)) {
        if (asNeeded) {
            AsNeededAmount(asNeededFixed, onUseNumber)
        } else {
            SketchStepper(
                value = formatTonicAmount(snapped),
                unitText = unitLabel,
                onMinus = remember(onAmountChange, snapped, unit) { { onAmountChange(nextTonicAmountMinus(snapped, unit)) } },
                onPlus = remember(onAmountChange, snapped, unit) { { onAmountChange(nextTonicAmountPlus(snapped, unit)) } },
                onValueClick = onAmountClick,
                testTagPrefix = "field_medicine_amount",
                enabledMinus = snapped > amountFloor(unit),
                enabledPlus = snapped < amountCeiling(unit),
            )
        }
    }
}
