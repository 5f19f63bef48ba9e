/*
 * Renders the form for adding a new milk bag or editing a stored one. All form values live in the
 * view model. The screen asks it to load the lot for `lotId`, then derives status flags
 * (`terminal`, `untouched`, `adjustableActive`, `canChangeStoredAt`) from the loaded record
 * through `MilkInventoryLogic`. Those flags decide which fields are editable, whether the top-bar
 * action appears, and whether the discard action shows. The amount, remaining and stored-at
 * pickers, plus the discard confirmation, are drawn after the main column and toggled by local
 * booleans. Save and discard hand `popBackStack` to the view model as their completion callback.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.AppDateTimePickerSheet
import com.cyvador.bubbook.ui.components.sketch.BigNumber
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.record.BOTTLE_ML_PRESETS
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.trash.formatTrashStamp
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * A null or blank `lotId` means a new bag is being stocked; any other value opens that lot for
 * editing.
 */
@Composable
fun InventoryLotScreen(
    navController: NavHostController,
    lotId: String?,
    viewModel: InventoryLotViewModel = viewModel(),
) {
    val context = LocalContext.current
    // These dialog flags use plain `remember`, so they reset whenever this composable leaves
    // composition.
    var showStoredAtPicker by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    // This flag is keyed on `lotId`, so moving to another lot closes an open remaining dialog. The
    // other flags are not keyed and carry over.
    var showRemainingDialog by remember(lotId) { mutableStateOf(false) }
    var showAmountDialog by remember { mutableStateOf(false) }
    // Loading restarts whenever `lotId` changes. Until it finishes, `existing` may still be null
    // and the flags below treat the screen as a fresh bag, which is why saving also waits on
    // `viewModel.loaded`.
    LaunchedEffect(lotId) { viewModel.load(lotId) }
    val palette = LocalAppPalette.current
    // `editing` comes from the route argument, not from the loaded record, so the title and
    // navigation icon are right before loading completes.
    val editing = !lotId.isNullOrBlank()
    val existing = viewModel.existing
    val terminal = existing != null && MilkInventoryLogic.isTerminal(existing)
    // A new bag (`existing` null) counts as untouched, so its amount and stored time stay
    // editable.
    val untouched = existing == null || MilkInventoryLogic.isUntouched(existing)
    // Only a lot that has already been deducted and is still "available" or "used" allows its
    // remaining amount to be calibrated.
    val adjustableActive = existing != null && !untouched && existing.status in setOf("available", "used")
    // For a new bag this is true: terminal is false, untouched is true, and `null != true` holds
    // for thawed.
    val canChangeStoredAt = !terminal && untouched && existing?.thawed != true
    // The preview is computed against the current time. If that throws, it falls back to the
    // stored expiry, or to the stored time when there is no record yet.
    val previewExpiresAt = try {
        viewModel.previewExpiresAt(System.currentTimeMillis())
    } catch (e: Exception) {
        existing?.expiresAt ?: viewModel.storedAt
    }
    // The same system zone converts `storedAt` into the picker's local time and back, so a
    // confirmed time round-trips without shifting.
    val zone = ZoneId.systemDefault()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
        // `copy` feeds both the stored-time stamp and the expiry rule text below.
        val copy = UiCopy.from(context)
        PageBar(
            title = stringResource(if (editing) R.string.inventory_edit_lot else R.string.inventory_lot),
            nav = if (editing) PageNav.Back else PageNav.Close,
            onNav = { navController.popBackStack() },
            navTestTag = "action_back",
            action = if (terminal && !adjustableActive) {
                null
            } else {
                PageBarAction(
                    text = when {
                        // The saving label takes priority over both the edit and the inbound
                        // labels while a save is in flight.
                        viewModel.saving -> stringResource(R.string.action_saving)
                        editing -> stringResource(R.string.action_save)
                        else -> stringResource(R.string.inventory_inbound)
                    },
                    onClick = { viewModel.save { navController.popBackStack() } },
                    enabled = viewModel.loaded && !viewModel.saving && (!terminal || viewModel.remainingEdited),
                    testTag = "action_inventory_lot_save",
                )
            },
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            viewModel.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = palette.danger,
                    fontSize = 13.sp,
                )
            }
            // The amount is locked once the lot is terminal or has been deducted. A null `onClick`
            // plus `muted` show it read-only.
            BigNumber(
                value = viewModel.amountMl.toString(),
                sub = stringResource(R.string.tonic_unit_ml),
                testTag = "field_inventory_lot_amount",
                modifier = Modifier.padding(top = 18.dp),
                onClick = if (terminal || !untouched) null else ({ showAmountDialog = true }),
                dim = terminal || !untouched,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The preset chips stay visible when locked but fade to 0.45 alpha. Their click is
                // ignored under the same rule that locks the big number.
                BOTTLE_ML_PRESETS.forEach { ml ->
                    SketchChip(
                        text = ml.toString(),
                        selected = viewModel.amountMl == ml,
                        onClick = { if (!terminal && untouched) viewModel.amountMl = ml },
                        testTag = "action_inventory_ml_$ml",
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .alpha(if (!terminal && untouched) 1f else 0.45f),
                    )
                }
            }
            // This explains why the amount above is locked for a bag that has been deducted.
            if (!untouched) {
                Text(
                    text = stringResource(R.string.copy_a_bag_that_s_been_deducted_can_t_change_),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = palette.ink3,
                    fontSize = 13.sp,
                )
            }
            // The remaining-amount row exists only for a loaded lot; a bag being stocked has
            // nothing to calibrate yet.
            if (existing != null) {
                LinedField(stringResource(R.string.copy_actual_remaining)) {
                    InventoryLotAdjustField(
                        adjustableActive = adjustableActive,
                        untouched = untouched,
                        model = viewModel,
                        existing = existing,
                        onClick = { showRemainingDialog = true },
                    )
                }
                // The calibration hint appears only when the remaining amount can actually be
                // adjusted.
                if (adjustableActive) {
                    Text(
                        text = stringResource(R.string.copy_adjust_after_you_check_if_you_don_t_the_),
                        modifier = Modifier.padding(top = 4.dp),
                        color = palette.ink3,
                        fontSize = 13.sp,
                    )
                }
            }
            LinedField(stringResource(R.string.inventory_location)) {
                // The location choices are fixed to these three keys, and `terminal` is passed
                // through so the field can lock itself.
                InventoryLocationField(listOf("room", "fridge", "freezer"), viewModel, terminal)
            }
            // The stored-at row is clickable and shows a chevron only when `canChangeStoredAt`
            // holds. Otherwise it is plain text.
            LinedField(
                label = stringResource(R.string.inventory_stored_at),
                onClick = if (canChangeStoredAt) ({ showStoredAtPicker = true }) else null,
                clickTag = if (canChangeStoredAt) "action_inventory_stored_at" else null,
                trailing = if (canChangeStoredAt) {
                    { Text("›", color = LocalAppPalette.current.ink3, fontSize = 18.sp) }
                } else {
                    null
                },
            ) {
                FieldValue(text = formatTrashStamp(viewModel.storedAt, copy), numeric = true)
            }
            // A thawed bag gets an explanation for why its stored time is fixed.
            if (existing?.thawed == true) {
                Text(
                    text = stringResource(R.string.copy_a_thawed_bag_can_t_change_stored_time),
                    color = palette.ink3,
                    fontSize = 13.sp,
                )
            }
            // A new bag always counts as keeping its location.
            val sameLocation = existing == null || existing.location == viewModel.location
            // A fresh fridge bag that keeps its location gets the personalised hint.
            val expiryRuleText = if (viewModel.location == "fridge" &&
                existing?.thawed != true &&
                sameLocation
            ) {
                // The personalised hint takes the baby's name, or an empty string when none is
                // set, and the configured fridge day count.
                stringResource(
                    R.string.inventory_lot_expires_hint,
                    viewModel.babyName.orEmpty(),
                    viewModel.fridgeTtlDays,
                )
            } else {
                // Every other case builds the rule from the current and original location and the
                // thawed flag. For example, a frozen bag moved to the fridge has `sameLocation`
                // false and lands here.
                MilkInventoryLogic.expiryRuleText(
                    location = viewModel.location,
                    existingLocation = existing?.location,
                    existingThawed = existing?.thawed == true,
                    fridgeTtlDays = viewModel.fridgeTtlDays,
                    copy = copy,
                )
            }
            LinedField(stringResource(R.string.inventory_lot_expires), stacked = true) {
                // The expiry row shows the preview computed at the top together with the rule text
                // just chosen.
                InventoryLotExpiresField(previewExpiresAt, copy, palette, expiryRuleText)
            }
            LinedField(stringResource(R.string.inventory_lot_note), stacked = true) {
                // Editing is blocked twice for terminal lots: the field is disabled, and
                // `onValueChange` also ignores input.
                BasicTextField(
                    value = viewModel.note,
                    onValueChange = { if (!terminal) viewModel.note = it },
                    enabled = !terminal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .testTag("field_inventory_lot_note"),
                    textStyle = TextStyle(color = palette.ink, fontSize = 16.sp),
                    cursorBrush = SolidColor(palette.accent),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxSize().border(2.dp, palette.ink, RoundedCornerShape(11.dp)).padding(8.dp)) {
                            // The placeholder is drawn under `inner()`, so once text exists the
                            // check removes it and only the typed note shows.
                            if (viewModel.note.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.inventory_lot_note),
                                    color = palette.ink3.copy(alpha = 0.5f),
                                    fontSize = 16.sp,
                                )
                            }
                            inner()
                        }
                    },
                )
            }
            // Discard is offered only while the bag is still "available".
            if (existing != null && existing.status == "available") {
                Box(Modifier.fillMaxWidth().padding(top = 18.dp), contentAlignment = Alignment.Center) {
                    TextAction(
                        text = stringResource(R.string.inventory_discard),
                        onClick = { showDiscardDialog = true },
                        testTag = "action_inventory_lot_discard",
                        tone = TextTone.Danger,
                    )
                }
            }
        }
    }

    // The amount must be a whole number of at least 10 ml. "abc" and "5" both get the same
    // message, while " 120 " is trimmed and applied as 120.
    if (showAmountDialog) {
        NumberInputDialog(
            title = stringResource(R.string.copy_millilitres),
            initial = viewModel.amountMl.toString(),
            hint = stringResource(R.string.inventory_lot_min_ml),
            confirmText = stringResource(R.string.clock_confirm),
            onDismiss = { showAmountDialog = false },
            // Returns an error message, or null once the value is applied.
            onConfirm = { raw ->
                val value = raw.trim().toIntOrNull()
                when {
                    value == null -> context.getString(R.string.copy_enter_whole_millilitres)
                    value < 10 -> context.getString(R.string.copy_enter_whole_millilitres)
                    else -> {
                        // The dialog closes itself only after a valid value has been written to
                        // the view model.
                        viewModel.amountMl = value
                        showAmountDialog = false
                        null
                    }
                }
            },
            keyboardType = KeyboardType.Number,
        )
    }
    // The calibrated remaining amount must lie in 0..`amountMl`, inclusive at both ends. With a
    // 150 ml bag, "150" is accepted and "151" is rejected.
    if (showRemainingDialog) {
        NumberInputDialog(
            title = stringResource(R.string.copy_calibrate_remaining),
            initial = viewModel.remainingMl.toString(),
            hint = stringResource(R.string.inventory_range_ml, viewModel.amountMl),
            confirmText = stringResource(R.string.clock_confirm),
            onDismiss = { showRemainingDialog = false },
            // Returns an error message, or null once the value is applied.
            onConfirm = { raw ->
                val value = raw.trim().toIntOrNull()
                when {
                    value == null -> context.getString(R.string.copy_enter_whole_millilitres)
                    value !in 0..viewModel.amountMl -> {
                        context.getString(R.string.copy_remaining_can_t_be_below_0_or_above_the_)
                    }
                    else -> {
                        // The value goes through `changeRemainingMl` rather than a direct
                        // assignment, so the view model handles the change.
                        viewModel.changeRemainingMl(value)
                        showRemainingDialog = false
                        null
                    }
                }
            },
            keyboardType = KeyboardType.Number,
        )
    }
    if (showStoredAtPicker) {
        // The picker opens at the current stored time, converted to local date-time in the system
        // zone.
        val current = Instant.ofEpochMilli(viewModel.storedAt).atZone(zone).toLocalDateTime()
        // Selection is bounded from 2000-01-01 up to the moment this recomposes, so a future
        // stored time cannot be picked.
        AppDateTimePickerSheet(
            initial = current,
            min = LocalDateTime.of(2000, 1, 1, 0, 0),
            max = LocalDateTime.now(),
            onDismiss = { showStoredAtPicker = false },
            onConfirm = {
                viewModel.storedAt = it.atZone(zone).toInstant().toEpochMilli()
                showStoredAtPicker = false
            },
        )
    }
    // Confirming closes the dialog first, then asks the view model to discard, passing
    // `popBackStack` as its callback.
    if (showDiscardDialog) {
        AppConfirmDialog(
            title = stringResource(R.string.copy_discard_this_bag),
            message = stringResource(R.string.copy_you_can_t_deduct_this_bag_afterwards_sta),
            confirmText = stringResource(R.string.inventory_discard),
            confirmIsDanger = true,
            onDismiss = { showDiscardDialog = false },
            onConfirm = {
                showDiscardDialog = false
                viewModel.discard { navController.popBackStack() }
            },
        )
    }
}
