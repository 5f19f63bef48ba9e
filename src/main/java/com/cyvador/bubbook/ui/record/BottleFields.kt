/*
 * Renders the bottle-feeding record form from caller-held values and reports every edit through a
 * callback, so it holds no form state of its own. The only local state is the layout bookkeeping
 * used to tidy the leftover row. The drunk amount can be typed or dragged, and both paths are
 * bounded to 0..400 ml. The prepared-amount details and the end-time row stay folded behind
 * FoldLink entries until the caller sets preparedMore or durationMore in response to
 * onPreparedMore or onDurationMore. The optional deduction sections let the user pick at most one
 * milk lot and one supply by sending a single id, or null, back to the caller.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchCheck
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.SketchSlider
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 奶瓶记录表单：喝了多少、奶瓶类型、冲泡量、库存扣减、开始/结束时间、备注与照片。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BottleFields(
    preset: String?,
    customSelected: Boolean,
    customName: String,
    amountMl: Int,
    preparedMl: Int,
    prepared: Boolean,
    leftoverMl: Int,
    startTime: Long,
    endTime: Long,
    note: String,
    photoPath: String,
    onPresetSelect: (String) -> Unit,
    onCustomSelect: () -> Unit,
    onCustomNameChange: (String) -> Unit,
    onAmountChange: (Int) -> Unit,
    onPreparedChange: (Int) -> Unit,
    onPreparedReset: () -> Unit,
    onPreparedClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    startSet: Boolean,
    endSet: Boolean,
    showMilk: Boolean = false,
    milkLots: List<MilkLotPickOption> = emptyList(),
    milkLotId: String? = null,
    onMilkLotSelect: (String?) -> Unit = {},
    showSupply: Boolean = false,
    supplies: List<SupplyPickOption> = emptyList(),
    supplyId: String? = null,
    onSupplySelect: (String?) -> Unit = {},
    preparedMore: Boolean = false,
    onPreparedMore: () -> Unit = {},
    durationMore: Boolean = false,
    onDurationMore: () -> Unit = {},
) {
    // Used to drop keyboard focus before the slider or a prepared chip changes a value, so a
    // focused number field does not keep the caret while the amount is set another way.
    val focus = LocalFocusManager.current
    val pal = LocalAppPalette.current
    val copy = rememberUiCopy()
    // The unit text is read once here and reused by the big number field and by the
    // prepared-amount row.
    val ml = stringResource(R.string.tonic_unit_ml)

    MeasureHead(
        label = stringResource(R.string.form_bottle_drank),
        caption = stringResource(R.string.form_tap_to_type),
        false,
        modifier = Modifier.padding(top = 4.dp),
    )
    // While typing, only digits are kept and cut to three, and the caller is told only when the
    // result lies in 0..400. The lambda returns the filtered digits. For example, "45a0" becomes
    // "450", which is out of range, so nothing is sent. On commit there is no three-digit cut: the
    // parsed value is clamped, so "450" commits 400, and an empty entry falls back to the current
    // amountMl.
    BigNumberField(
        value = amountMl.toString(),
        unit = ml,
        size = BigNumberSize.Large,
        keyboardType = KeyboardType.Number,
        onInput = { raw ->
            val digits = raw.filter { it.isDigit() }.take(3)
            digits.toIntOrNull()?.takeIf { it in 0..400 }?.let(onAmountChange)
            digits
        },
        onCommit = { raw -> onAmountChange((raw.filter { it.isDigit() }.toIntOrNull() ?: amountMl).coerceIn(0, 400)) },
        testTag = "field_bottle_amount",
    )
    // Shares the same 0..400 range as the text field. Each drag value goes through snapBottleMl
    // before it reaches onAmountChange, and focus is cleared first.
    SketchSlider(
        value = amountMl,
        onValueChange = { v -> focus.clearFocus(); onAmountChange(snapBottleMl(v)) },
        min = 0,
        max = 400,
        step = 10,
        labels = listOf(0, 100, 200, 300, 400),
        testTag = "field_bottle_amount_slider",
        contentDescription = stringResource(R.string.record_bottle_amount_slider),
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
    )

    // The custom key is appended after the presets, so the custom choice always appears last in
    // the picker.
    val kindOptions = BOTTLE_PRESETS + BOTTLE_CUSTOM_KEY
    LinedField(stringResource(R.string.form_bottle_kind)) {
        // While customSelected is true, the sentinel key is shown as selected whatever preset
        // holds, and picking it routes to onCustomSelect instead of onPresetSelect.
        CirclePick(
            options = kindOptions,
            selected = if (customSelected) BOTTLE_CUSTOM_KEY else preset.orEmpty(),
            onSelect = { key ->
                if (key == BOTTLE_CUSTOM_KEY) onCustomSelect() else onPresetSelect(key)
            },
            label = { key -> bottleTypeIcon(key, copy = copy) },
            optionTestTag = { key ->
                when (key) {
                    // Every key in kindOptions needs a branch here, because any key without a
                    // label throws during composition. Adding a preset to BOTTLE_PRESETS therefore
                    // also means adding its case here.
                    BOTTLE_CUSTOM_KEY -> "action_bottle_type_custom"
                    "水" -> "action_bottle_type_water"
                    "奶粉" -> "action_bottle_type_formula"
                    "母乳袋" -> "action_bottle_type_bag"
                    else -> throw IllegalStateException("未知奶瓶类型: $key")
                }
            },
        )
    }
    // The name input appears only while the custom choice is selected. customName stays with the
    // caller, so it is not cleared when a preset is picked.
    if (customSelected) {
        LinedField(stringResource(R.string.form_bottle_custom_name)) {
            LineInput(
                value = customName,
                onValueChange = onCustomNameChange,
                placeholder = stringResource(R.string.copy_enter_a_type_name_e_g_juice),
                singleLine = true,
                testTag = "field_bottle_custom_name",
            )
        }
    }

    // 冲泡量：未展开时只给一句入口，展开后显示明细
    if (prepared && !preparedMore) {
        // When prepared is true but not yet expanded, only this link is shown. When prepared is
        // false, neither the link nor the details appear.
        FoldLink(
            text = stringResource(R.string.form_bottle_prepared_more),
            tag = "action_bottle_prepared_more",
            onClick = onPreparedMore,
        )
    } else if (prepared) {
        // This is the expanded view: a header row with the value, then a row of chips with amounts
        // to pick from.
        Column(
            modifier = Modifier.fillMaxWidth().paperRule(pal.line).padding(top = 12.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.form_bottle_prepared),
                    color = pal.ink2,
                    fontSize = 16.sp,
                    modifier = Modifier.width(84.dp),
                )
                // Tapping the number or its unit calls onPreparedClick. The chips below call
                // onPreparedChange with a fixed amount instead.
                Row(
                    modifier = Modifier
                        .appClickable(onClick = onPreparedClick)
                        .testTag("field_bottle_prepared"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FieldValue(text = preparedMl.toString())
                    Text(text = ml, color = pal.ink2, fontSize = 14.sp, modifier = Modifier.padding(start = 2.dp))
                }
                // 剩余量与重置：一排尾随，放不下时折到下一行；折行后去掉分隔点
                FlowRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                ) {
                    // The leftover note and the reset action appear only when something is left
                    // over. At zero, the trailing FlowRow stays empty.
                    if (leftoverMl > 0) {
                        val leftover = stringResource(R.string.record_bottle_leftover, leftoverMl)
                        // 剩余文字的纵向中线；重置按钮落在其下方即视为已折行
                        var anchorY by remember(leftover) { mutableStateOf<Float?>(null) }
                        // Both remembers are keyed on the leftover text. A new leftover value
                        // resets wrapped to false, which brings the " · " separator back until the
                        // reset box is measured again. For the same text, wrapped never returns to
                        // false, even if the row later widens.
                        var wrapped by remember(leftover) { mutableStateOf(false) }
                        Text(
                            text = leftover + if (wrapped) "" else " · ",
                            color = pal.ink3,
                            fontSize = 14.sp,
                            modifier = Modifier.onPlaced {
                                // Stores the vertical centre of the leftover text in FlowRow
                                // coordinates. For example, text placed at y=0 with a height of 20
                                // gives an anchor of 10.
                                anchorY = it.positionInParent().y + it.size.height / 2f
                            },
                        )
                        Box(
                            modifier = Modifier
                                .onPlaced { c ->
                                    val anchor = anchorY
                                    // If the reset box is placed with its top below that centre,
                                    // it has moved to a later line. Setting wrapped then triggers
                                    // a recomposition that drops the trailing separator.
                                    // Continuing the example, a reset box placed at y=28 is below
                                    // 10, so wrapped becomes true. Until the text has been placed,
                                    // anchorY is null and nothing changes.
                                    if (anchor != null && c.positionInParent().y > anchor) {
                                        wrapped = true
                                    }
                                }
                                .appClickable(onClick = onPreparedReset)
                                .testTag("action_bottle_prepared_reset"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(stringResource(R.string.form_bottle_reset), color = pal.coral, fontSize = 14.sp)
                        }
                    }
                }
            }
            // The chips are filtered against amountMl on every recomposition. Raising the drunk
            // amount above a chip's value removes that chip, even if it is the active one.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 只列出不少于实喝量的冲泡量
                BOTTLE_PREPARED_CHIPS.filter { it >= amountMl }.forEach { qty ->
                    SketchChip(
                        text = "$qty",
                        selected = qty == preparedMl,
                        onClick = { focus.clearFocus(); onPreparedChange(qty) },
                        testTag = "action_bottle_prepared_$qty",
                    )
                }
            }
        }
    }

    // One shared header covers both deduction sections and is shown if either section is enabled.
    if (showMilk || showSupply) {
        TapeLabel(
            text = stringResource(R.string.form_deduct),
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
            aside = stringResource(R.string.action_optional),
            tone = TapeTone.Mustard,
        )
    }
    if (showMilk) {
        // With no lots, only an explanatory note is shown. The record can still be saved without a
        // deduction.
        if (milkLots.isEmpty()) {
            Text(
                text = stringResource(R.string.copy_no_stock_available_you_can_still_log_a_b),
                color = pal.ink2,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        } else {
            // The selection is a single id, so at most one lot is checked. Tapping the checked row
            // or its checkbox sends null, and tapping any other row sends that row's id. The other
            // rows are dimmed while any lot is chosen.
            milkLots.forEach { lot ->
                val selected = lot.id == milkLotId
                PaperRow(
                    title = stringResource(R.string.inventory_lot_remaining, lot.locationLabel, lot.remainingMl),
                    subtitle = if (selected) {
                        // The deduction line for the chosen lot is formatted with preparedMl, not
                        // amountMl. For example, with 120 ml prepared and 90 ml drunk, it shows
                        // 120.
                        stringResource(R.string.inventory_expiry_deduct, lot.expiryText, preparedMl)
                    } else {
                        lot.expiryText
                    },
                    testTag = "row_bottle_lot_${lot.id}",
                    leading = { Text("🧊", fontSize = 16.sp) },
                    onClick = { onMilkLotSelect(if (selected) null else lot.id) },
                    disabled = milkLotId != null && !selected,
                    trailing = {
                        SketchCheck(
                            checked = selected,
                            onCheckedChange = {
                                onMilkLotSelect(if (selected) null else lot.id)
                            },
                            testTag = "action_bottle_lot_${lot.id}",
                            contentDescription = stringResource(R.string.inventory_lot_remaining, lot.locationLabel, lot.remainingMl),
                        )
                    },
                )
            }
        }
    }
    // Supplies follow the same single-selection toggle as milk lots and use supplyId as the
    // selection.
    if (showSupply) {
        if (supplies.isEmpty()) {
            Text(
                text = stringResource(R.string.copy_no_formula_item_yet_you_can_still_log_a_),
                color = pal.ink2,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        } else {
            supplies.forEach { supply ->
                val selected = supply.id == supplyId
                // The chosen supply's subtitle joins remainingText and deductText with a dot.
                // Unchosen supplies show only their remainingText.
                PaperRow(
                    title = supply.name,
                    subtitle = if (selected) "${supply.remainingText} · ${supply.deductText}" else supply.remainingText,
                    testTag = "row_bottle_supply_${supply.id}",
                    leading = { Text("🥛", fontSize = 16.sp) },
                    onClick = { onSupplySelect(if (selected) null else supply.id) },
                    disabled = supplyId != null && !selected,
                    trailing = {
                        SketchCheck(
                            checked = selected,
                            onCheckedChange = {
                                onSupplySelect(if (selected) null else supply.id)
                            },
                            testTag = "action_bottle_supply_${supply.id}",
                            contentDescription = supply.name,
                        )
                    },
                )
            }
        }
    }

    // 结束时间默认折叠，点开后再记
    TimeLine(
        label = stringResource(R.string.form_bottle_when),
        millis = if (startSet) startTime else 0L,
        onClick = onStartTimeClick,
        testTag = "field_record_start",
        emptyText = stringResource(R.string.form_time_on_save),
    )
    // The start-time row is always shown, while the end-time row replaces its fold link only once
    // durationMore is true. Both rows show the save-time placeholder until startSet or endSet is
    // true.
    if (durationMore) {
        TimeLine(
            label = stringResource(R.string.form_bottle_end),
            millis = if (endSet) endTime else 0L,
            onClick = onEndTimeClick,
            testTag = "field_record_end",
            emptyText = stringResource(R.string.form_time_on_save),
        )
    } else {
        FoldLink(
            text = stringResource(R.string.form_bottle_duration_more),
            tag = "action_bottle_duration_more",
            onClick = onDurationMore,
        )
    }
    // The note and photo rows always close the form, whatever is folded above them.
    NoteLine(value = note, onValueChange = onNoteChange, placeholder = stringResource(R.string.copy_e_g_spat_up_a_little_about_10_ml_left))
    PhotoLine(photoPath = photoPath, onPick = onPickPhoto, onRemove = onRemovePhoto)
}

/**
 * Draws a full-width coral text line whose whole row is tappable. It is shared by the prepared and
 * duration expanders, and each passes its own test tag.
 */
@Composable
private fun FoldLink(text: String, tag: String, onClick: () -> Unit) {
    val pal = LocalAppPalette.current
    Text(
        text = text,
        color = pal.coral,
        fontSize = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 4.dp)
            .appClickable(onClick = onClick)
            .testTag(tag),
    )
}

/**
 * This sentinel is added to the kind options and mapped in the label lambda. It must differ from
 * every preset, because a preset with the same value would be routed to onCustomSelect.
 */
private const val BOTTLE_CUSTOM_KEY = "__custom__"

/** 冲泡量快选（ml）；表单只列出不少于实喝量的几档。 */
val BOTTLE_PREPARED_CHIPS: List<Int> = listOf(60, 90, 120, 150, 180, 210, 240)

/** 奶瓶类型圈选的文字：预置按当前语言，自定义用"自定义"。 */
fun bottleTypeIcon(key: String, copy: UiCopy): String =
    if (key == BOTTLE_CUSTOM_KEY) copy(R.string.record_bottle_custom) else bottleTypeLabel(key, copy)
