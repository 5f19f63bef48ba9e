/*
 * Builds the pump section of the record form. It shows two millilitre amounts, one per side, and
 * each can be set from a typed number field or a scale ruler. Below them come a live total, an
 * optional switch for adding the yield to milk inventory with a storage-location picker, and then
 * time, note and photo rows. The composable keeps no state of its own: every value arrives as a
 * parameter and every edit leaves through a callback. Typed input passes through two helpers that
 * share the ruler's 0..400 bound, and pumpStoreHint separately builds the switch's subtitle.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkLocations
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.RulerSpec
import com.cyvador.bubbook.ui.components.sketch.ScaleRuler
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

import java.time.ZoneId

import kotlin.math.roundToInt

// ─────────────────────────────── 吸奶 ───────────────────────────────
/** 吸奶存放位置(与库存 MilkLocations 一致,单选扁平),默认「冷藏」 */
private val PUMP_LOCATIONS = listOf(
    "room", "fridge", "freezer"
)

/**
 * The ruler spans 0 to 400 in steps of 5, the same bounds that pumpMlInput and pumpMlCommit
 * enforce, so typed and dragged values stay in one range.
 */
private val PUMP_RULER = RulerSpec(min = 0.0, max = 400.0, step = 5.0, 0, 0, 4, 9.dp)

/**
 * 吸奶:左右两侧独立毫升(各带自己的标尺)+ 合计 + 「存入库存」开关(勾上且未存过时选常温/冷藏/冷冻)
 * + 时间 + 备注 + 照片。
 *
 * [alreadyStored] 为 true(编辑已存成库存的吸奶)时隐藏存放位置。
 */
@Composable
internal fun PumpFields(
    timeMillis: Long,
    leftMl: Int,
    rightMl: Int,
    addInventory: Boolean,
    alreadyStored: Boolean = false,
    storeLocation: String = "fridge",
    onStoreLocationChange: (String) -> Unit = {},
    note: String,
    photoPath: String,
    onTimeClick: () -> Unit,
    onLeftChange: (Int) -> Unit,
    onRightChange: (Int) -> Unit,
    /** 「存入库存」开关/位置是否展示;默认 true */
    showInventory: Boolean = true,
    onAddInventoryChange: (Boolean) -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    // 「存入库存」行的副标提示,可由 [pumpStoreHint] 算出
    addInventoryHint: String,
    // 为 true 时时间行用强调样式
    timeHighlighted: Boolean
) {
    val palette = LocalAppPalette.current
    val unit = stringResource(R.string.tonic_unit_ml)
    val range = stringResource(R.string.record_pump_range)
    val rulerDescription = stringResource(R.string.record_measure_ruler)

    // 左侧
    MeasureHead(stringResource(R.string.form_side_left), range, strong = false)
    // Every keystroke goes through pumpMlInput, which may keep out-of-range text without reporting
    // it; onCommit then clamps whatever text is finally committed.
    BigNumberField(
        leftMl.toString(), unit, BigNumberSize.Medium,
        KeyboardType.Number,
        onInput = { raw -> pumpMlInput(raw, onLeftChange) },
        onCommit = { raw -> pumpMlCommit(raw, onLeftChange) },
        testTag = "field_pump_left_ml"
    )
    // The ruler reports a Double, which is rounded to the nearest whole millilitre, so the caller
    // receives Int values from both input paths.
    ScaleRuler(
        value = leftMl.toDouble(), anchor = leftMl.toDouble(), spec = PUMP_RULER,
        onValueChange = { onLeftChange(it.roundToInt()) },
        testTag = "field_pump_left_ruler",
        contentDescription = rulerDescription
    )

    // 右侧
    MeasureHead(stringResource(R.string.form_side_right), range, strong = false, modifier = Modifier.padding(top = 4.dp))
    BigNumberField(
        rightMl.toString(), unit, BigNumberSize.Medium,
        KeyboardType.Number,
        onInput = { raw -> pumpMlInput(raw, onRightChange) },
        onCommit = { raw -> pumpMlCommit(raw, onRightChange) },
        testTag = "field_pump_right_ml"
    )
    ScaleRuler(
        value = rightMl.toDouble(), anchor = rightMl.toDouble(), spec = PUMP_RULER,
        onValueChange = { onRightChange(it.roundToInt()) },
        testTag = "field_pump_right_ruler",
        contentDescription = rulerDescription
    )

    // 合计(左+右)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // All three texts align by baseline, so the 17sp labels share a line with the larger 30sp
        // number.
        Text(stringResource(R.string.form_total), color = palette.ink, fontSize = 17.sp, modifier = Modifier.alignByBaseline())
        // The total is computed from the incoming props on each recomposition, so it follows
        // either side at once without extra state.
        Text(
            "${leftMl + rightMl}",
            style = scrapNumStyle(30.sp, palette.ink).copy(fontFeatureSettings = appNumFontFeatures),
            modifier = Modifier.alignByBaseline().padding(horizontal = 4.dp).testTag("field_pump_total_ml")
        )
        Text(unit, color = palette.ink, fontSize = 17.sp, modifier = Modifier.alignByBaseline())
    }

    // 存入库存开关(ON=提交时同步进母乳库存);showInventory=false 时整行隐藏
    if (showInventory) PaperRow(
        title = stringResource(R.string.form_pump_store),
        testTag = "row_pump_add_inventory",
        subtitle = addInventoryHint,
        leading = {},
        trailing = {
            SketchSwitch(
                checked = addInventory,
                onCheckedChange = onAddInventoryChange,
                testTag = "switch_pump_add_inventory"
            )
        },
        onClick = { onAddInventoryChange(!addInventory) }
    )

    // 开着同步且尚未存过才显示存放位置选择;已存的只显开关
    if (showInventory && addInventory && !alreadyStored) {
        // The picker is shown only when the row is visible, the switch is on and the record is not
        // already in inventory, so an already-stored record cannot change its location here.
        LinedField(stringResource(R.string.inventory_location)) {
            // Each label is resolved from the resource id returned by MilkLocations.label. Each
            // test tag embeds the location key, for example action_pump_location_freezer.
            CirclePick(
                options = PUMP_LOCATIONS,
                selected = storeLocation,
                onSelect = onStoreLocationChange,
                label = { loc -> stringResource(MilkLocations.label(loc)) },
                optionTestTag = { loc -> "action_pump_location_$loc" },
            )
        }
    }

    TimeLine(stringResource(R.string.form_pump_time), timeMillis, onTimeClick, testTag = "field_record_time", showTrailing = timeHighlighted)
    NoteLine(
        value = note, onValueChange = onNoteChange,
        placeholder = stringResource(R.string.copy_e_g_electric_pump_both_sides)
    )
    PhotoLine(photoPath, onPick = onPickPhoto, onRemove = onRemovePhoto)
}

/** 吸奶 ML:剥非数字、截到 3 位、在 0..400 内才写回。 */
private fun pumpMlInput(raw: String, onChange: (Int) -> Unit): String {
    // Non-digits are stripped and at most three characters are kept. For example, "12a34" becomes
    // "123", which is in range, so 123 is reported and "123" becomes the field text.
    val digits = raw.filter { it.isDigit() }.take(3)
    // Empty or out-of-range text is returned for display but not reported. For example, "450"
    // stays visible while the caller keeps its last valid value, and "" reports nothing.
    digits.toIntOrNull()?.takeIf { it in 0..400 }?.let(onChange)
    return digits
}

private fun pumpMlCommit(raw: String, onChange: (Int) -> Unit) {
    // Unlike pumpMlInput, this does not strip characters, so text containing a letter parses to
    // null and reports nothing. A numeric "450" is clamped to 400, and "-5" is clamped to 0.
    raw.toIntOrNull()?.let { onChange(it.coerceIn(0, 400)) }
}

/**
 * 吸奶「存入库存」行的提示文案(纯函数):
 *  - [alreadyStored]:给了 [storedLocation] 用 form_pump_stored_location 拼位置标签,否则用 form_pump_stored
 *  - 常温:到期时分(跨天时带日期)
 *  - 冷藏:按 [fridgeTtlDays] 经 [MilkExpiry] 算到期日;未给则返回空串
 *  - 冷冻:到期日
 * 到期日与吸奶同年时省略年份。
 */
fun pumpStoreHint(
    alreadyStored: Boolean,
    storedLocation: String?,
    selectedLocation: String,
    pumpedAtMillis: Long,
    fridgeTtlDays: Int?,
    copy: UiCopy,
    zone: ZoneId = ZoneId.systemDefault()
): String {
    // Already-stored records return before any expiry maths, so selectedLocation and fridgeTtlDays
    // are ignored for them.
    if (alreadyStored) {
        return if (storedLocation != null) {
            copy(R.string.form_pump_stored_location, copy(MilkLocations.label(storedLocation)))
        } else {
            copy(R.string.form_pump_stored)
        }
    }
    // The shelf life is chosen by location. The fridge value comes from MilkExpiry using the
    // configured days, and the function returns an empty hint when no day count is given. Any key
    // other than the three listed throws IllegalStateException through error.
    val ttlMs = when (selectedLocation) {
        "room" -> 14_400_000L
        "fridge" -> MilkExpiry.fridgeTtlMs(fridgeTtlDays ?: return "")
        "freezer" -> 15_552_000_000L
        else -> error("未知存放: $selectedLocation")
    }
    val expiryMillis = pumpedAtMillis + ttlMs
    // Both instants are converted in the same zone, so the year and date comparisons below work on
    // local calendar days.
    val pumped = pumpedAtMillis.toLocalDateTime(zone)
    val expiry = expiryMillis.toLocalDateTime(zone)
    // 到期日与吸奶同年时省略年份,跨年带年
    val date = expiry.toLocalDate()
    // For example, milk pumped on 30 December whose expiry falls in the next year gets a
    // year-month-day string, while an expiry in the same year shows month and day only.
    val dateText = if (date.year == pumped.year) {
        copy(R.string.date_month_day, date.monthValue, date.dayOfMonth)
    } else {
        copy(R.string.date_year_month_day, date.year, date.monthValue, date.dayOfMonth)
    }
    return when (selectedLocation) {
        "room" -> {
            // 跨天时带上日期,同天只留时分
            val time = formatHm(expiryMillis, zone)
            // Room-temperature storage shows only the clock time when expiry falls on the pumping
            // day. If it passes midnight, the date text is joined to the time through
            // date_datetime.
            val hintTime = if (date != pumped.toLocalDate()) copy(R.string.date_datetime, dateText, time) else time
            copy(R.string.form_pump_store_hint_room, hintTime)
        }
        "fridge" -> copy(R.string.form_pump_store_hint, dateText)
        "freezer" -> copy(R.string.form_pump_store_hint_freezer, dateText)
        else -> error("未知存放: $selectedLocation")
    }
}
