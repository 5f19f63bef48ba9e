/*
 * Builds the growth-record form section, where height, weight and head circumference are entered
 * one at a time through one shared set of controls. GrowthFields keeps only the selected field in
 * saveable state. The values themselves come in as parameters and leave through the change
 * callbacks, so the caller owns them. For the selected field it builds a GrowthSlot that feeds the
 * big number field, the delta against the previous snapshot and the ruler, so all three read and
 * write the same value. LastGrowthLine and LastGrowthCell draw the previous-snapshot row, and
 * growthMeasuredDateOf turns a snapshot's timestamp into a local date.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.GrowthRecordData
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.RulerSpec
import com.cyvador.bubbook.ui.components.sketch.ScaleRuler
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import java.time.LocalDate
import java.time.ZoneId

/** 身高 / 体重 / 头围的固定范围（cm / kg / cm）。 */
private val heightRuler = RulerSpec(30.0, 160.0, 0.1, 1, 0, 10, 8.dp)
/**
 * These specs reach the input only through GrowthSlot.spec, whose min, max and decimals drive
 * clampMeasure, formatDecimal, formatDelta and ScaleRuler.
 */
private val weightRuler = RulerSpec(0.5, 40.0, 0.05, 2, 1, 10, 7.dp)
/**
 * The fallback anchors in GrowthFields (50.0, 5.0, 35.0) are used with these specs when there is
 * no previous snapshot value.
 */
private val headRuler = RulerSpec(25.0, 60.0, 0.1, 1, 0, 10, 8.dp)

/**
 * 生长发育记录的输入栏组。三项里一次切换着填一项：上方「上次……」一行、切换标签、
 * 大号数字输入框、相对上次的差值、共享标尺和范围说明，之后是量测时间 / 备注 / 照片。
 */
@Composable
fun GrowthFields(
    lastGrowth: GrowthRecordData?,
    lastGrowthDate: LocalDate?,
    heightCm: Double?,
    weightKg: Double?,
    headCm: Double?,
    measuredAt: Long,
    note: String,
    onHeightChange: (Double?) -> Unit,
    onWeightChange: (Double?) -> Unit,
    onHeadChange: (Double?) -> Unit,
    onMeasuredAtClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    photoPath: String,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    showTime: Boolean
) {
    // 当前切换着填的项，默认落在身高。
    var raw by rememberSaveable { mutableStateOf(GrowthField.HEIGHT.name) }
    // raw is only ever set from an entry's name, so first always finds a match. Storing the name
    // as a String lets rememberSaveable keep the tab across recreation.
    val field = GrowthField.entries.first { it.name == raw }
    val p = LocalAppPalette.current
    // Resolved once here because stringResource must be called in composition; the string is
    // passed to ScaleRuler below.
    val measureRuler = stringResource(R.string.record_measure_ruler)

    // 有上次快照及其日期时，以虚线行打头。
    if (lastGrowth != null && lastGrowthDate != null) {
        // The row is skipped when either the snapshot or its date is null, even if the other is
        // present.
        LastGrowthLine(lastGrowth, lastGrowthDate)
    }

    // The order must match GrowthField.entries, because TapeTabs works by index and onSelect maps
    // the index straight back into entries.
    val labels = listOf(
        stringResource(R.string.record_field_height),
        stringResource(R.string.record_field_weight),
        stringResource(R.string.record_field_head)
    )
    TapeTabs(
        options = labels,
        selectedIndex = field.ordinal,
        onSelect = { raw = GrowthField.entries[it].name },
        optionTestTag = { i ->
            when (GrowthField.entries[i]) {
                // The test tags are fixed per field, so UI tests can find each tab whatever the
                // label language.
                GrowthField.HEIGHT -> "field_growth_tab_height"
                GrowthField.WEIGHT -> "field_growth_tab_weight"
                GrowthField.HEAD -> "field_growth_tab_head"
            }
        },
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        true
    )

    // From here on the code reads only slot, so one set of controls serves whichever field is
    // selected.
    val slot = when (field) {
        // With no previous height the ruler anchors at 50.0, and lastValue stays null, which hides
        // the delta row.
        GrowthField.HEIGHT -> GrowthSlot(
            value = heightCm,
            lastValue = lastGrowth?.heightCm,
            spec = heightRuler,
            anchor = lastGrowth?.heightCm ?: 50.0,
            unit = "cm",
            range = stringResource(R.string.record_growth_range_height),
            onChange = onHeightChange,
            valueTag = "field_growth_height"
        )
        // The weight callback receives values in kg, where height and head receive cm.
        GrowthField.WEIGHT -> GrowthSlot(
            value = weightKg,
            lastValue = lastGrowth?.weightKg,
            spec = weightRuler,
            anchor = lastGrowth?.weightKg ?: 5.0,
            unit = "kg",
            range = stringResource(R.string.record_growth_range_weight),
            onChange = onWeightChange,
            valueTag = "field_growth_weight"
        )
        // Head circumference falls back to a 35.0 anchor when the snapshot has no head value.
        GrowthField.HEAD -> GrowthSlot(
            value = headCm,
            lastValue = lastGrowth?.headCm,
            spec = headRuler,
            anchor = lastGrowth?.headCm ?: 35.0,
            unit = "cm",
            range = stringResource(R.string.record_growth_range_head),
            onChange = onHeadChange,
            valueTag = "field_growth_head"
        )
    }
    val spec = slot.spec

    // 大号数字键盘输入框：换项换 key，编辑态跟着项重置（不把上一项的输入串带过来）。
    Box(modifier = Modifier.padding(top = 12.dp)) {
        // A new key per field drops BigNumberField's internal text. Without it, a half-typed
        // height such as "72." would carry over into the weight box.
        key(field) {
            // The first lambda runs on every edit and returns the text to show. The second runs on
            // commit.
            BigNumberField(
                slot.value?.let { formatDecimal(it, spec.decimals) },
                slot.unit,
                BigNumberSize.Medium,
                KeyboardType.Decimal,
                { input ->
                    // 边输入边清洗；末尾是小数点时先不提交。
                    val clean = sanitizeMeasureText(input, spec.decimals)
                    // An empty cleaned string parses to null, so the last() call below is never
                    // reached on empty text.
                    val v = clean.toDoubleOrNull()
                    // For example, "72." parses to 72.0 but is not pushed, so the user can go on
                    // to type "72.5" before the value moves.
                    if (v != null && clean.last() != '.') {
                        // Every live value passes through clampMeasure with the field's bounds and
                        // decimals before it reaches the caller, the same path the commit lambda
                        // uses.
                        slot.onChange(clampMeasure(v, spec.min, spec.max, spec.decimals))
                    }
                    // The cleaned text is returned even when nothing was pushed, so the box shows
                    // the sanitized input.
                    clean
                },
                { input ->
                    // 提交：空串或单个小数点视为清空。
                    val trimmed = input.trim()
                    // Blank text or a lone "." is the only path that clears the value to null.
                    if (trimmed.isEmpty() || trimmed == ".") {
                        slot.onChange(null)
                    } else {
                        // Text that still fails to parse is dropped silently, and the previous
                        // value stays in place.
                        trimmed.toDoubleOrNull()?.let { v ->
                            slot.onChange(clampMeasure(v, spec.min, spec.max, spec.decimals))
                        }
                    }
                },
                slot.valueTag
            )
        }
    }

    // 相对上次 ±：与上次快照的同一项对比。
    val curValue = slot.value
    val prevValue = slot.lastValue
    // The delta appears only when both the current value and the snapshot's value for this field
    // exist. It is formatted with the field's decimals.
    if (curValue != null && prevValue != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.form_vs_last),
                color = p.ink2,
                fontSize = 14.sp
            )
            Text(
                formatDelta(curValue, prevValue, spec.decimals),
                modifier = Modifier.padding(start = 4.dp),
                color = p.coral,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                slot.unit,
                modifier = Modifier.padding(start = 4.dp),
                color = p.ink2,
                fontSize = 14.sp
            )
        }
    }

    // 共享标尺：锚上次值（无则锚合理起量）；拨动即改当前项。
    ScaleRuler(
        slot.value,
        slot.anchor,
        spec,
        { slot.onChange(it) },
        "field_growth_ruler",
        measureRuler
    )

    // 该项的范围说明，跟在共享标尺下面。
    Text(
        stringResource(R.string.form_growth_range_note, slot.range),
        modifier = Modifier.fillMaxWidth().offset(y = (-4).dp)
            .padding(bottom = 6.dp),
        color = p.ink3,
        fontSize = 12.5.sp,
        textAlign = TextAlign.Center
    )

    // showTime controls only the dashed line under the time row, not whether the row is shown.
    TimeLine(
        label = stringResource(R.string.form_measured_time),
        millis = measuredAt,
        onClick = onMeasuredAtClick,
        testTag = "field_record_time",
    )
    NoteLine(
        value = note,
        onValueChange = onNoteChange,
        placeholder = stringResource(R.string.copy_e_g_community_clinic)
    )
    PhotoLine(
        photoPath = photoPath,
        onPick = onPickPhoto,
        onRemove = onRemovePhoto
    )
}

/** 「上次…」单行：快照日期 + 三项数值横排，底部虚线。 */
@Composable
private fun LastGrowthLine(last: GrowthRecordData, date: LocalDate) {
    val p = LocalAppPalette.current
    // The dash is drawn sw/2 above the bottom edge, so the full 1dp stroke stays inside the row.
    // The dash pattern is 4dp on, 3dp off.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 2.dp, top = 8.dp, end = 2.dp, bottom = 10.dp)
            .drawBehind {
                // 底部虚线。
                val sw = 1.dp.toPx()
                drawLine(
                    color = p.line,
                    start = Offset(0f, size.height - sw / 2),
                    end = Offset(size.width, size.height - sw / 2),
                    strokeWidth = sw,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                    )
                )
            },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 带打头：「上次」+ 该快照的日期。
        Text(
            stringResource(
                R.string.growth_last_on,
                stringResource(
                    R.string.date_month_day, date.monthValue, date.dayOfMonth
                )
            ),
            color = p.ink2,
            fontSize = 13.sp
        )
        val latest = last
        // Each cell takes weight 1f, so the three split evenly the width left after the date
        // label.
        LastGrowthCell(
            label = stringResource(R.string.record_field_height),
            number = latest.heightCm?.let { formatDecimal(it, 1) },
            unit = "cm",
            modifier = Modifier.weight(1f)
        )
        // Weight shows two decimals and the length fields show one, fixed here rather than taken
        // from the ruler specs.
        LastGrowthCell(
            label = stringResource(R.string.record_field_weight),
            number = latest.weightKg?.let { formatDecimal(it, 2) },
            unit = "kg",
            modifier = Modifier.weight(1f)
        )
        LastGrowthCell(
            label = stringResource(R.string.record_field_head),
            number = latest.headCm?.let { formatDecimal(it, 1) },
            unit = "cm",
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Stacks a label above a right-aligned value. A null number shows "--" without a unit.
 */
@Composable
private fun LastGrowthCell(
    label: String,
    number: String?,
    unit: String,
    modifier: Modifier = Modifier
) {
    val p = LocalAppPalette.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End
    ) {
        Text(
            label,
            color = p.ink2,
            fontSize = 13.sp,
            maxLines = 1
        )
        if (number == null) {
            Text("--", color = p.ink, fontSize = 18.sp, maxLines = 1)
        } else {
            // 数字与单位按基线对齐。
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                // Baseline alignment keeps the 13sp unit on the same text line as the larger 18sp
                // number, where the Row's bottom alignment alone would not.
                Text(
                    number,
                    modifier = Modifier.alignByBaseline(),
                    style = scrapNumStyle(18.sp, p.ink).copy(fontFeatureSettings = appNumFontFeatures)
                )
                Text(
                    unit,
                    modifier = Modifier.padding(start = 2.dp).alignByBaseline(),
                    color = p.ink2,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/** 成长快照的测量日期（按给定时区）。 */
fun growthMeasuredDateOf(data: GrowthRecordData, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    data.measuredAt.toLocalDateTime(zone).toLocalDate()

/** 量测值按上下限夹住，再按小数位四舍五入。 */
fun clampMeasure(v: Double, min: Double, max: Double, decimals: Int): Double =
    java.math.BigDecimal(v.coerceIn(min, max)).setScale(decimals, java.math.RoundingMode.HALF_UP).toDouble()

/** 边输入边清洗量测文字：只留数字和第一个小数点，小数位不超过 decimals（0 时保留小数点、丢弃其后数字，调用方把 "20." 读作 20）。 */
fun sanitizeMeasureText(raw: String, decimals: Int): String {
    val out = StringBuilder()
    var dot = -1
    for (c in raw) {
        if (c.isDigit()) {
            if (dot >= 0 && out.length - dot - 1 >= decimals) continue
            out.append(c)
        } else if (c == '.' && dot < 0) {
            dot = out.length
            out.append('.')
        }
    }
    return out.toString()
}
