/*
 * Builds the Compose form section for a formula supply item, reading and writing every value
 * directly on SupplyItemViewModel, so the state lives in the view model and the composables only
 * render it and send changes back. FormulaItemFields picks one of three layouts. Editing a batch
 * shows only the unopened expiry, then a restock card. An existing item gets a gram reconcile
 * stepper with an approximate-amount line. A new item gets the initial pack fields. Exact quantity
 * entry and date picking go back to the caller through onEditQty and onPickDate, whose targets are
 * "opened" and "unopened". OpenShelfDaysField turns a typed day count plus the opened date into an
 * expiry preview.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.formatSupplyQty
import com.cyvador.bubbook.data.inventory.formulaApproxText
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchStepper
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Grams added or removed per tap on the remaining-quantity stepper; decrementing 15 g gives 5, and
 * decrementing 5 g gives 0 rather than -5 because of coerceAtLeast(0.0).
 */
private const val FORMULA_GRAM_STEP = 10.0

/** Formula-specific fields plus the shared note box. */
@Composable
internal fun FormulaItemFields(
    viewModel: SupplyItemViewModel,
    onEditQty: (field: SupplyQtyField) -> Unit,
    onPickDate: (target: String) -> Unit,
) {
    // Palette colours reused for the approximate-amount text below.
    val t = LocalAppPalette.current
    // Per-scoop ratio section starts collapsed.
    var ratioExpanded by rememberSaveable { mutableStateOf(false) }

    // 配方阶段（段数）
    LinedField(
        label = stringResource(R.string.supply_formula_stage),
        required = true,
        stacked = true,
        labelNote = " · " + stringResource(R.string.supply_formula_stage_hint),
    ) {
        // The stage picker writes straight to viewModel.size, so the chosen stage needs no
        // separate save step here.
        FormulaStagePicker(
            selectedStage = viewModel.size,
            onStage = { viewModel.size = it },
        )
    }

    // Remaining grams stepper, reused by the reconcile and initial-pack sections.
    val gramStepper: @Composable () -> Unit = {
        SketchStepper(
            value = formatSupplyQty(viewModel.remainingQty),
            unitText = stringResource(R.string.tonic_unit_g),
            onMinus = { viewModel.remainingQty = (viewModel.remainingQty - FORMULA_GRAM_STEP).coerceAtLeast(0.0) },
            onPlus = { viewModel.remainingQty = viewModel.remainingQty + FORMULA_GRAM_STEP },
            onValueClick = { onEditQty(SupplyQtyField.REMAINING) },
            testTagPrefix = "field_supply_remaining",
            enabledMinus = viewModel.remainingQty > 0.0,
        )
    }

    // Defined once so the batch-edit path and the normal path render the same unopened-expiry row;
    // clearing it sets the value to null, and it is not marked required.
    val expiryRow: @Composable () -> Unit = {
        FormulaDateRow(
            label = stringResource(R.string.inventory_unopened_expiry),
            value = viewModel.unopenedExpiry,
            onClick = { onPickDate("unopened") },
            onClear = { viewModel.unopenedExpiry = null },
            testTag = "action_supply_unopened",
        )
    }

    // editingBatch is checked before existing, so a batch edit never shows the reconcile or
    // initial-pack fields, even when an existing item is set.
    if (viewModel.editingBatch) {
        // Editing a batch: only the unopened expiry here.
        expiryRow()
    } else {
        // Existing item: reconcile the current quantity; new item: initial pack fields.
        if (viewModel.existing != null) {
            // Current quantity reconcile.
            LinedField(label = stringResource(R.string.copy_current_quantity), required = true) {
                // The same stepper lambda as the initial-pack path, so both edit remainingQty in
                // 10 g steps with a floor of 0.
                gramStepper()
                // The approximation uses gramsPerScoop and mlPerScoop as well as remainingQty, so
                // it recomposes when the ratio steppers further down change.
                Text(
                    formulaApproxText(viewModel.remainingQty, viewModel.gramsPerScoop, viewModel.mlPerScoop, rememberUiCopy()),
                    color = t.ink3,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 4.dp).testTag("note_formula_remaining_approx"),
                )
            }
        } else {
            // New items only; a mode change goes through changeFormulaMode instead of a direct
            // assignment, while the can count and grams per can are assigned directly.
            FormulaInitField(
                mode = viewModel.formulaMode,
                onMode = viewModel::changeFormulaMode,
                cans = viewModel.formulaCans,
                onCans = { viewModel.formulaCans = it },
                perCan = viewModel.formulaPerCan,
                onPerCan = { viewModel.formulaPerCan = it },
                qty = viewModel.remainingQty,
                ratio = viewModel.gramsPerScoop,
                perUnit = viewModel.mlPerScoop,
                gramContent = gramStepper,
            )
        }

        // Opened/unopened toggle.
        FormulaOpenStateHeader(
            opened = viewModel.formulaOpened,
            onOpened = viewModel::changeFormulaOpened,
        )

        // Opened date and shelf days, only when opened.
        if (viewModel.formulaOpened) {
            // Unlike the unopened expiry, the opened date is required and has no clear action,
            // because onClear is null.
            FormulaDateRow(
                label = stringResource(R.string.inventory_opened_on),
                value = viewModel.openedOn,
                onClick = { onPickDate("opened") },
                onClear = null,
                testTag = "action_supply_opened",
                required = true,
            )
            // Its expiry preview appears only once openedOn and openShelfDays are both set.
            OpenShelfDaysField(
                openedOn = viewModel.openedOn,
                days = viewModel.openShelfDays,
                onDays = { viewModel.openShelfDays = it },
            )
        }
        // The unopened expiry comes after the open-state fields whether the item is opened or not.
        expiryRow()
    }

    // Per-scoop ratio, collapsible.
    FormulaRatioField(
        expanded = ratioExpanded,
        onToggle = { ratioExpanded = !ratioExpanded },
        qty = viewModel.gramsPerScoop,
        ratio = viewModel.mlPerScoop,
        gramsStepper = {
            SketchStepper(
                value = formatSupplyQty(viewModel.gramsPerScoop),
                unitText = stringResource(R.string.tonic_unit_g),
                onMinus = { viewModel.gramsPerScoop = (((viewModel.gramsPerScoop * 10).roundToInt().minus(1)) / 10.0).coerceAtLeast(0.1) },
                onPlus = { viewModel.gramsPerScoop = ((viewModel.gramsPerScoop * 10).roundToInt().plus(1)) / 10.0 },
                onValueClick = { onEditQty(SupplyQtyField.GRAMS_PER_SCOOP) },
                testTagPrefix = "field_supply_scoop_g",
                enabledMinus = viewModel.gramsPerScoop > 0.1,
            )
        },
        mlStepper = {
            SketchStepper(
                value = formatSupplyQty(viewModel.mlPerScoop),
                unitText = stringResource(R.string.tonic_unit_ml),
                onMinus = { viewModel.mlPerScoop = (viewModel.mlPerScoop - 1.0).coerceAtLeast(1.0) },
                onPlus = { viewModel.mlPerScoop += 1.0 },
                onValueClick = { onEditQty(SupplyQtyField.ML_PER_SCOOP) },
                testTagPrefix = "field_supply_scoop_ml",
                enabledMinus = viewModel.mlPerScoop > 1.0,
            )
        },
    )

    // The note box appears in all three layouts, after the ratio section. In that section, grams
    // per scoop snaps to tenths (1.26 rounds to 12.6, then 13, so incrementing gives 1.4), with a
    // floor of 0.1 g, and ml per scoop moves by 1 with a floor of 1 ml.
    SupplyNoteField(note = viewModel.note, onChange = { viewModel.note = it }, hint = stringResource(R.string.action_optional_fill))

    // The restock card is shown only in batch edit, and it receives the number of items already in
    // the batch.
    if (viewModel.editingBatch) {
        // Restock card for adding new cans to this batch.
        FormulaRestockCard(
            cans = viewModel.restockCans,
            onCans = { viewModel.restockCans = it },
            perCan = viewModel.restockPerCan,
            onPerCan = { viewModel.restockPerCan = it },
            stock = viewModel.batchItems.size,
        )
    }
}

/**
 * Single-line day-count entry with a unit label and a derived expiry. The count is held by the
 * caller as a nullable Int, and only positive numbers are ever reported through onDays.
 */
@Composable
private fun OpenShelfDaysField(
    openedOn: String?,
    days: Int?,
    onDays: (Int?) -> Unit,
) {
    val t = LocalAppPalette.current
    LinedField(
        label = stringResource(R.string.inventory_open_shelf_days),
    ) {
        // Inline: [N] [days] [· expiry]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The shown text always comes from days, so a rejected keystroke snaps back to the
            // last valid value.
            BasicTextField(
                value = days?.toString().orEmpty(),
                onValueChange = { raw ->
                    val parsed = raw.filter { it.isDigit() }.take(4).toIntOrNull()
                    onDays(parsed?.takeIf { it > 0 })
                },
                textStyle = TextStyle(color = t.ink, fontSize = 18.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(t.accent),
                modifier = Modifier.width(52.dp).testTag("field_supply_open_days"),
                decorationBox = { innerTextField ->
                    Box {
                        // Placeholder while no day count is set.
                        if (days == null) {
                            // The dash placeholder is drawn under the inner text field inside the
                            // same Box and appears only while days is null.
                            Text("–", color = t.ink3, fontSize = 18.sp)
                        }
                        innerTextField()
                    }
                },
            )
            // The unit label sits right after the 52 dp input box in the same row.
            Text(
                stringResource(R.string.inventory_day_unit),
                color = t.ink2,
                fontSize = 15.sp,
            )
            // Derived expiry, shown when both the opened date and the day count are set.
            val picked = openedOn?.let { s ->
                days?.let { LocalDate.parse(s).plusDays(it.toLong()) }
            }
            // picked is non-null only when both inputs exist. LocalDate.parse needs openedOn in
            // ISO yyyy-MM-dd form, and plusDays carries month and year rollover.
            if (picked != null) {
                // Only the month and day are passed to the format string, so the preview never
                // shows the year.
                Text(
                    "· " + stringResource(
                        R.string.supply_formula_expires_short,
                        picked.monthValue,
                        picked.dayOfMonth,
                    ),
                    color = t.ink3,
                    fontSize = 14.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 10.dp).testTag("note_formula_open_expiry"),
                )
            }
        }
    }
}
