/*
 * Renders the add-or-edit form for one supply item and keeps all of its data in
 * SupplyItemViewModel. The composable reads the view-model's fields, writes edits back through
 * property setters or its change methods, and calls save, delete or openOneCan with a callback
 * that pops the back stack when the call completes. Three local state holders, editQty, expiryEdit
 * and showDelete, decide which overlay opens after the main column: the number dialog, the
 * calendar sheet or the delete confirmation. The usedIn code picks the form body. "bottle_formula"
 * goes to FormulaItemFields, "diaper" gets size and piece or pack controls, and any other code
 * gets the manual unit and note rows built from the helper composables below.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.DiaperPackLogic
import com.cyvador.bubbook.data.inventory.SupplyUnits
import com.cyvador.bubbook.data.inventory.formatSupplyQty
import com.cyvador.bubbook.ui.openShelfDaysOnDatePicked
import com.cyvador.bubbook.ui.supplyInboundLabelRes
import com.cyvador.bubbook.ui.supplyShowsUsedIn
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.FieldChevron
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchStepper
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.LocalDate

/**
 * The screen counts as editing only once viewModel.existing is non-null, so the title, the labels
 * and the delete action follow what load produced rather than itemId itself; a preset used-in is
 * applied only when itemId is null or blank.
 */
@Composable
fun SupplyItemScreen(
    navController: NavHostController,
    itemId: String?,
    presetUsedIn: String? = null,
    viewModel: SupplyItemViewModel = viewModel(),
) {
    val context = LocalContext.current
    var showDelete by remember { mutableStateOf(false) }
    // A non-null value names the quantity field that NumberInputDialog is editing; dismissing the
    // dialog or accepting a valid value sets it back to null.
    var editQty by remember { mutableStateOf<SupplyQtyField?>(null) }
    var expiryEdit by remember { mutableStateOf<String?>(null) } // "unopened" picks the unopened expiry, otherwise the opened-on date
    // A preset used-in only applies to new items; an existing item keeps its own.
    if (!presetUsedIn.isNullOrBlank() && itemId.isNullOrBlank() && viewModel.usedIn != presetUsedIn) {
        // The inequality check makes this call run once: after changeUsedIn sets the code, later
        // recompositions skip it. Because it runs during composition, it comes before the load
        // effect below.
        viewModel.changeUsedIn(presetUsedIn)
    }
    // Keyed on itemId and presetUsedIn, so load runs again only when one of them changes, not on
    // every recomposition.
    LaunchedEffect(itemId, presetUsedIn) { viewModel.load(itemId, presetUsedIn) }

    // Only these two exact codes get special forms; any other usedIn value, including "manual",
    // falls through to the manual layout.
    val isFormula = viewModel.usedIn == "bottle_formula"
    val isDiaper = viewModel.usedIn == "diaper"
    val isEdit = viewModel.existing != null
    val copy = rememberUiCopy()
    // One label serves the remaining and inbound steppers and the "manual" inbound title, so a
    // unit change updates all of them together.
    val unitLabel = SupplyUnits.displayLabel(viewModel.usedIn, viewModel.unit, copy)
    // Inbound label depends on the used-in and the concrete unit.
    val inboundLabel = when (viewModel.usedIn) {
        "manual" -> stringResource(R.string.inventory_bought_unit, unitLabel)
        else -> stringResource(supplyInboundLabelRes(viewModel.usedIn, viewModel.unit))
    }
    val palette = LocalAppPalette.current
    // The hint follows the same formula-then-diaper order as the form body, so it always matches
    // the fields shown beneath it.
    val nameHint = when {
        isFormula -> stringResource(R.string.inventory_formula_hint)
        isDiaper -> stringResource(R.string.copy_e_g_huggies_gold_m)
        else -> stringResource(R.string.inventory_manual_hint)
    }

    // The union of the ime and navigationBars insets takes the larger inset on each side, so the
    // form stays above the keyboard when it is open and above the navigation bar otherwise.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars),
            ),
    ) {
        // Saving is the top bar action.
        PageBar(
            title = when {
                isEdit -> stringResource(R.string.copy_edit_item)
                isDiaper -> stringResource(R.string.seed_diapers_label)
                isFormula -> stringResource(R.string.inventory_segment_formula)
                else -> stringResource(R.string.inventory_other)
            },
            nav = PageNav.Back,
            onNav = { navController.popBackStack() },
            navTestTag = "action_back",
            action = PageBarAction(
                text = when {
                    // The label checks saving first so that a running save shows on new and
                    // existing items alike. The button stays disabled until load has finished,
                    // while a save is running, and until the unit, the diaper quantity and the
                    // formula fields all report ready, which also blocks double taps.
                    viewModel.saving -> stringResource(R.string.action_saving)
                    !isEdit -> stringResource(R.string.inventory_inbound)
                    else -> stringResource(R.string.action_save)
                },
                onClick = { viewModel.save { navController.popBackStack() } },
                enabled = viewModel.loaded && !viewModel.saving && viewModel.unitReady &&
                    viewModel.diaperQtyReady && viewModel.formulaReady,
                testTag = "action_supply_save",
            ),
        )

        // weight(1f) gives the scrolling column the height left below the bar; verticalScroll
        // needs that bounded height to scroll inside it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Any view-model error appears above every field, so it is visible without scrolling.
            viewModel.error?.let { Text(it, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }

            if (viewModel.editingBatch) {
                // The banner gets the batch size, the per-can value and the saving flag; opening a
                // can ends the screen through the same pop-back callback as save.
                FormulaOpenBanner(viewModel.batchItems.size, viewModel.batchPerCan, viewModel.saving) {
                    viewModel.openOneCan { navController.popBackStack() }
                }
            }

            // The name row appears for every used-in, and its hint changes with the item kind.
            LinedField(stringResource(R.string.inventory_name)) {
                SupplyLineText(
                    value = viewModel.name,
                    onChange = { viewModel.changeName(it) },
                    hint = nameHint,
                    testTag = "field_supply_name",
                )
            }

            // The used-in row only shows where supplyShowsUsedIn allows it.
            if (supplyShowsUsedIn(viewModel.usedIn, presetUsedIn, isEdit)) {
                // When editing, the used-in value is drawn in placeholder style and not filled;
                // new items show it filled.
                LinedField(stringResource(R.string.inventory_used_in)) {
                    val usedInLabel = when (viewModel.usedIn) {
                        "bottle_formula" -> stringResource(R.string.inventory_segment_formula)
                        "diaper" -> stringResource(R.string.seed_diapers_label)
                        else -> stringResource(R.string.inventory_other)
                    }
                    FieldValue(text = usedInLabel, dim = isEdit)
                }
            }

            if (isFormula) {
                // The formula fields render only after load has finished. Their two callbacks set
                // editQty and expiryEdit, so the formula form opens this screen's shared number
                // dialog and calendar sheet.
                if (viewModel.loaded) {
                    FormulaItemFields(
                        viewModel,
                        { editQty = it },
                        { expiryEdit = it },
                    )
                }
            } else {
                if (isDiaper) {
                    LinedField(stringResource(R.string.inventory_size)) {
                        // The size picker writes straight to viewModel.size, with no change method
                        // in between.
                        DiaperSizePicker(viewModel.size) { viewModel.size = it }
                    }
                } else {
                    // The free-text custom unit and the preset units share viewModel.unit; only
                    // customUnit tells them apart.
                    ManualUnitField(
                        unit = viewModel.unit,
                        custom = viewModel.customUnit,
                        onPreset = { viewModel.changeUnit(it) },
                        onPickCustom = { viewModel.pickCustomUnit() },
                        onCustomChange = { viewModel.changeCustomUnit(it) },
                    )
                }
                // The stepper is built once as a composable lambda so the diaper-init and plain
                // branches render the same control. Minus clamps at zero, so 0.5 minus 1 gives
                // 0.0, not -0.5. Plus has no upper bound, and tapping the number opens the
                // REMAINING dialog.
                val remainingStepper = @Composable {
                    SketchStepper(
                        value = formatSupplyQty(viewModel.remainingQty),
                        unitText = unitLabel,
                        onMinus = { viewModel.remainingQty = (viewModel.remainingQty - 1.0).coerceAtLeast(0.0) },
                        onPlus = { viewModel.remainingQty += 1.0 },
                        onValueClick = { editQty = SupplyQtyField.REMAINING },
                        enabledMinus = viewModel.remainingQty > 0,
                        testTagPrefix = "field_supply_remaining",
                    )
                }
                // New diaper items get the pack or piece setup, which receives the remaining
                // stepper. Existing diaper items and all non-diaper items use the plain quantity
                // row instead.
                if (isDiaper && !isEdit) {
                    DiaperInitField(
                        mode = viewModel.initMode,
                        onMode = { viewModel.changeInitMode(it) },
                        packs = viewModel.initPacks,
                        perPack = viewModel.initPerPack,
                        onPacks = { viewModel.initPacks = it },
                        onPerPack = { viewModel.initPerPack = it },
                        pieceContent = remainingStepper,
                    )
                } else {
                    // The same row is labelled as the current quantity when editing and as the
                    // initial quantity for a new item.
                    LinedField(
                        if (isEdit) stringResource(R.string.copy_current_quantity)
                        else stringResource(R.string.supply_init_qty),
                    ) {
                        if (isDiaper) {
                            Column {
                                remainingStepper()
                                // The approximate pack note appears only when formatApproxPacks
                                // returns a value for the remaining pieces and the known per-pack
                                // count.
                                val approxPacks =
                                    DiaperPackLogic.formatApproxPacks(viewModel.remainingQty, viewModel.knownPerPack)
                                if (approxPacks != null) {
                                    Text(
                                        stringResource(R.string.supply_diaper_approx_packs, approxPacks),
                                        color = palette.ink3,
                                        fontSize = 13.sp,
                                        modifier = Modifier
                                            .padding(start = 4.dp)
                                            .testTag("note_diaper_remaining_packs"),
                                    )
                                }
                            }
                        } else {
                            remainingStepper()
                        }
                    }
                }
                // Only existing items get a restock control: a diaper item gets the pack or piece
                // restock card, and any other existing item gets an inbound stepper. New items
                // show neither.
                if (isEdit && isDiaper) {
                    // Diaper restock while editing an existing item.
                    DiaperRestockCard(
                        mode = viewModel.restockMode,
                        onMode = { viewModel.restockMode = it },
                        packs = viewModel.restockPacks,
                        perPack = viewModel.restockPerPack,
                        pieces = viewModel.restockPieces,
                        onPacks = { viewModel.restockPacks = it },
                        onPerPack = { viewModel.restockPerPack = it },
                        onPieces = { viewModel.restockPieces = it },
                        currentStock = viewModel.remainingQty,
                        packSize = viewModel.knownPerPack,
                    )
                } else if (isEdit) {
                    // The inbound stepper uses the same zero clamp and tap-to-type behaviour as
                    // the remaining stepper, but writes to inboundQty.
                    LinedField(inboundLabel) {
                        SketchStepper(
                            value = formatSupplyQty(viewModel.inboundQty),
                            unitText = unitLabel,
                            onMinus = { viewModel.inboundQty = (viewModel.inboundQty - 1.0).coerceAtLeast(0.0) },
                            onPlus = { viewModel.inboundQty += 1.0 },
                            onValueClick = { editQty = SupplyQtyField.INBOUND },
                            enabledMinus = viewModel.inboundQty > 0,
                            testTagPrefix = "field_supply_inbound",
                        )
                    }
                }
                // Only the exact "manual" code shows the note, so a diaper item never reaches it.
                if (viewModel.usedIn == "manual") {
                    SupplyNoteField(note = viewModel.note, onChange = { viewModel.note = it })
                }
            }

            // The delete action exists only for existing items; in batch editing its label refers
            // to the whole batch.
            if (isEdit) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TextAction(
                        text = stringResource(
                            if (viewModel.editingBatch) R.string.supply_formula_delete_batch else R.string.supply_delete,
                        ),
                        onClick = { showDelete = true },
                        tone = TextTone.Danger,
                        testTag = "action_supply_delete",
                    )
                }
            }
        }
    }

    // One dialog serves all four numeric fields. The field value picks the title, the starting
    // value and whether zero is allowed, and the diaper remaining field also limits input to whole
    // numbers.
    editQty?.let { field ->
        // Diaper remaining is counted in pieces, so only whole numbers are accepted.
        val diaperInteger = isDiaper && field == SupplyQtyField.REMAINING
        // Scoop sizes must be greater than 0; quantities may be 0.
        val (title, current, strictPositive) = when (field) {
            SupplyQtyField.REMAINING -> Triple(
                stringResource(R.string.inventory_enter_remaining),
                viewModel.remainingQty,
                false,
            )
            SupplyQtyField.INBOUND -> Triple(inboundLabel, viewModel.inboundQty, false)
            SupplyQtyField.GRAMS_PER_SCOOP -> Triple(
                stringResource(R.string.inventory_enter_g_scoop),
                viewModel.gramsPerScoop,
                true,
            )
            SupplyQtyField.ML_PER_SCOOP -> Triple(
                stringResource(R.string.inventory_enter_ml_scoop),
                viewModel.mlPerScoop,
                true,
            )
        }
        // The hint states the same range that the strictPositive checks in onValidate enforce.
        val rangeHint = if (strictPositive) {
            stringResource(R.string.copy_a_number_greater_than_0)
        } else {
            stringResource(R.string.inventory_zero_or_pos)
        }
        val confirmText = stringResource(R.string.clock_confirm)
        // Whole-number input for diaper pieces also gets a digit-only keyboard; every other field
        // allows decimals.
        val kbType = if (diaperInteger) KeyboardType.Number else KeyboardType.Decimal
        // The dialog opens with the current value in the same format the stepper shows.
        val initialText = formatSupplyQty(current)
        NumberInputDialog(
            title = title,
            hint = rangeHint,
            confirmText = confirmText,
            onDismiss = { editQty = null },
            onConfirm = { raw ->
                val trimmed = raw.trim()
                val n = if (diaperInteger) {
                    // Only integers parse here: "3" becomes 3.0, while "3.5" gives null and the
                    // valid-number message.
                    trimmed.toIntOrNull()?.toDouble()
                } else {
                    // A comma is read as a decimal point, so "1,5" parses as 1.5.
                    trimmed.replace(',', '.').toDoubleOrNull()
                }
                when {
                    n == null -> context.getString(
                        if (diaperInteger) R.string.copy_enter_a_valid_number else R.string.copy_enter_a_number,
                    )
                    !n.isFinite() -> context.getString(R.string.copy_enter_a_valid_number)
                    // For example, 0 is rejected for a scoop size, while 0 is accepted for
                    // remaining or inbound because only negatives fail there.
                    strictPositive && n <= 0.0 -> context.getString(R.string.copy_enter_a_number_greater_than_0)
                    !strictPositive && n < 0.0 -> context.getString(R.string.copy_quantity_can_t_be_negative)
                    else -> {
                        // After every check passes, the value goes into the matching view-model
                        // field and the screen closes the dialog itself. Returning null signals
                        // success; any other case returns an error string for the dialog to show.
                        when (field) {
                            SupplyQtyField.REMAINING -> viewModel.remainingQty = n
                            SupplyQtyField.INBOUND -> viewModel.inboundQty = n
                            SupplyQtyField.GRAMS_PER_SCOOP -> viewModel.gramsPerScoop = n
                            SupplyQtyField.ML_PER_SCOOP -> viewModel.mlPerScoop = n
                        }
                        editQty = null
                        null
                    }
                }
            },
            initial = initialText,
            keyboardType = kbType,
        )
    }

    // The flag is cleared before delete is called, so the confirmation closes right away and the
    // pop-back happens only through delete's callback.
    if (showDelete) {
        AppConfirmDialog(
            title = stringResource(
                if (viewModel.editingBatch) R.string.supply_formula_delete_batch else R.string.dialog_delete_supply,
            ),
            message = stringResource(R.string.copy_it_won_t_show_in_bottle_diaper_picks_pas),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = {
                showDelete = false
                viewModel.delete { navController.popBackStack() }
            },
            onDismiss = { showDelete = false },
        )
    }

    expiryEdit?.let { which ->
        val today = LocalDate.now()
        // A missing date falls back to today's ISO yyyy-MM-dd string. The picker range then runs
        // from 2000-01-01 to ten years after today.
        val current = (if (which == "unopened") viewModel.unopenedExpiry else viewModel.openedOn) ?: today.toString()
        AppCalendarPickerSheet(
            initial = current,
            minDate = LocalDate.of(2000, 1, 1),
            maxDate = today.plusYears(10),
            onDismiss = { expiryEdit = null },
            onConfirm = { ymd ->
                if (which == "unopened") {
                    // Picking the unopened expiry changes only that one field.
                    viewModel.unopenedExpiry = ymd
                } else {
                    // Picking an opened-on date first passes the current openShelfDays through
                    // openShelfDaysOnDatePicked and stores the result, and only then records the
                    // date.
                    viewModel.openShelfDays = openShelfDaysOnDatePicked(viewModel.openShelfDays)
                    viewModel.openedOn = ymd
                }
                expiryEdit = null
            },
        )
    }
}

/**
 * Formula date field. Shows the date or an "unset" placeholder; with a value and
 * [onClear] the trailing slot is a clear action, otherwise an optional chevron.
 */
@Composable
fun FormulaDateRow(
    label: String,
    value: String?,
    onClick: () -> Unit,
    onClear: (() -> Unit)?,
    testTag: String,
    chevron: Boolean = false,
    required: Boolean = false,
) {
    // The clear action needs both a value and an onClear. Without either, the trailing slot shows
    // a chevron only when chevron is true; otherwise it stays empty.
    val palette = LocalAppPalette.current
    LinedField(
        label = label,
        onClick = onClick,
        clickTag = testTag,
        required = required,
        trailing = {
            if (value != null && onClear != null) {
                // The clear action's test tag is the row's tag plus "_clear", so each date row's
                // clear action has its own tag.
                Text(
                    text = stringResource(R.string.action_clear),
                    color = palette.ink2,
                    fontSize = 14.sp,
                    modifier = Modifier.appClickable(onClick = onClear).testTag("${testTag}_clear"),
                )
            } else if (chevron) {
                FieldChevron()
            }
        },
    ) {
        // A null value shows the "unset" text in placeholder style and not filled, which keeps it
        // visually apart from a real date.
        val shown = value ?: stringResource(R.string.inventory_expiry_unset)
        FieldValue(text = shown, dim = value == null)
    }
}

/**
 * Unit picker for manual supplies: preset units plus a "custom" option that
 * reveals a free-text unit field.
 */
@Composable
fun ManualUnitField(
    unit: String,
    custom: Boolean,
    onPreset: (String) -> Unit,
    onPickCustom: () -> Unit,
    onCustomChange: (String) -> Unit,
) {
    val copy = rememberUiCopy()
    val customLabel = stringResource(R.string.supply_unit_custom)
    LinedField(
        label = stringResource(R.string.inventory_unit),
        stacked = true,
    ) {
        // Single list: SupplyUnits.MANUAL followed by the "custom" option.
        val options = SupplyUnits.MANUAL + CUSTOM_UNIT_OPTION
        // The custom flag takes priority over unit, so typed text stored in unit is never matched
        // against the preset codes while custom is true.
        val selected = if (custom) CUSTOM_UNIT_OPTION else unit
        // Choosing the custom option only calls onPickCustom; the unit text is changed only by
        // preset picks or by the free-text field.
        CirclePick(
            options = options,
            selected = selected,
            onSelect = { code ->
                if (code == CUSTOM_UNIT_OPTION) onPickCustom() else onPreset(code)
            },
            label = { code ->
                if (code == CUSTOM_UNIT_OPTION) customLabel else SupplyUnits.displayLabel("manual", code, copy)
            },
            optionTestTag = { code -> "action_supply_unit_$code" },
            spacing = 12.dp,
        )
        if (custom) {
            // Free-text input shows only while the custom unit is picked.
            SupplyLineText(
                value = unit,
                onChange = onCustomChange,
                hint = stringResource(R.string.supply_unit_custom_hint),
                testTag = "field_supply_custom_unit",
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
        }
    }
}

/**
 * This sentinel is appended to the option list, checked in onSelect and in the label lambda, and
 * produces the test tag "action_supply_unit_custom".
 */
private const val CUSTOM_UNIT_OPTION = "custom"

/** Multi-line note field for manual supplies. */
@Composable
fun SupplyNoteField(
    note: String,
    onChange: (String) -> Unit,
    hint: String = stringResource(R.string.inventory_other_note_hint),
) {
    // With singleLine false, the note can wrap across lines and hold line breaks; the default hint
    // is resolved from resources at the call site.
    LinedField(label = stringResource(R.string.common_note)) {
        SupplyLineText(
            value = note,
            onChange = onChange,
            hint = hint,
            testTag = "field_supply_note",
            singleLine = false,
        )
    }
}

/**
 * This is a BasicTextField with its own decoration. The hint is drawn only while the value is
 * empty, and inner() is drawn after it so the typed text and cursor sit on top; the test tag is
 * applied after the caller's modifier.
 */
@Composable
private fun SupplyLineText(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    testTag: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
) {
    val palette = LocalAppPalette.current
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = singleLine,
        textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, lineHeight = 22.sp),
        cursorBrush = SolidColor(palette.accent),
        modifier = modifier.fillMaxWidth().testTag(testTag),
    ) { inner ->
        Box {
            if (value.isEmpty()) {
                Text(hint, color = palette.ink3, fontSize = 15.sp, lineHeight = 22.sp)
            }
            inner()
        }
    }
}
