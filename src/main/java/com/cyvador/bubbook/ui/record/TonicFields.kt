/*
 * Renders the supplement part of the record form and saves the chosen supplement rows across
 * process death. The items list belongs to the caller: every edit builds a new list and hands it
 * to onItemsChange, and the screen redraws from what the caller passes back. Tapping a
 * history-name chip adds or removes rows by name. Each row's stepper edits its amount in place.
 * TonicItemsSaver turns each row into one string and splits it back on restore.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.TonicItem
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.SketchStepper
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** `items` 进程死亡还原：每 item = "名称\u001F量\u001F单位" */
val TonicItemsSaver: Saver<List<TonicItem>, Any> = listSaver(
    save = { list ->
        list.map {
            // Names are joined with the separator, so a name that holds it would split wrongly on
            // restore; saving fails fast instead.
            check(!it.name.contains('\u001F')) { "补剂名称含非法字符" }
            "${it.name}\u001F${it.amount}\u001F${it.unit}"
        }
    },
    restore = { rows ->
        rows.map {
            // Each saved row is a String produced by save above, so the cast holds for state
            // written by this saver.
            val parts = (it as String).split('\u001F')
            // Exactly three fields are expected. For example, "Fish oil", 2.0, "cap" saves as
            // three fields, and restore splits it back into three.
            check(parts.size == 3) { "补剂行状态损坏" }
            TonicItem(parts[0], parts[1].toDouble(), parts[2])
        }
    },
)

/**
 * 本次补剂表单块：补剂行、历史补剂名 chip、时间、备注与照片。
 */
@Composable
fun TonicFields(
    items: List<TonicItem>,
    names: List<String>,
    units: Map<String, String>,
    time: Long,
    note: String,
    photoPath: String,
    onItemsChange: (List<TonicItem>) -> Unit,
    onAddClick: () -> Unit,
    onLongClickName: (String) -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onAmountClick: (Int) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // 已选补剂名
    val picked = items.map { it.name }.toSet()
    // Sections stack in a fixed order: label, rows or empty hint, name chips, time, note, photo.
    Column(modifier = modifier.fillMaxWidth()) {
        // 主标签：本次补剂
        TapeLabel(
            text = stringResource(R.string.form_tonic_this_time),
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
            aside = if (items.isNotEmpty()) stringResource(R.string.form_tonic_count, items.size) else null,
        )
        // The hint shows only when there are no rows, and the label's count note is null in the
        // same case.
        if (items.isEmpty()) {
            Text(
                stringResource(R.string.form_tonic_empty),
                fontSize = 13.sp,
                color = palette.ink2,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // Each callback captures its own idx. Removing idx 1 from [A, B, C] gives [A, C]. An
        // amount change at idx 1 copies only B with the new amount and leaves A and C as they are.
        items.forEachIndexed { idx, item ->
            TonicItemLine(
                index = idx,
                item = item,
                onRemove = { onItemsChange(items.filterIndexed { i, _ -> i != idx }) },
                onAmountChange = { v -> onItemsChange(items.mapIndexed { i, old -> if (i == idx) old.copy(amount = v) else old }) },
                onAmountClick = { onAmountClick(idx) },
            )
        }
        // 历史补剂名：多选 chip + 新名称入口；长按 chip 编辑名称
        LinedField(
            label = stringResource(R.string.form_tonic_add_more),
            stacked = true,
            labelNote = stringResource(R.string.form_tonic_long_press),
            content = {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A chip counts as selected when any row has its name. Deselecting removes
                    // every row with that name, not just one.
                    names.forEachIndexed { i, name ->
                        SketchChip(
                            text = name,
                            selected = name in picked,
                            onClick = {
                                if (name in picked) {
                                    // 已选：按名称移除
                                    onItemsChange(items.filter { it.name != name })
                                } else {
                                    // 未选：按字典中的单位新增，默认量 1.0
                                    val unit = checkNotNull(units[name]) { "补剂没有单位: $name" }
                                    // The unit must come from the units map. A name with no entry
                                    // there throws IllegalStateException, so names and units have
                                    // to be kept in step. The new row goes at the end of the list
                                    // with amount 1.0.
                                    onItemsChange(items + TonicItem(name = name, amount = 1.0, unit = unit))
                                }
                            },
                            testTag = "chip_tonic_$i",
                            onLongClick = { onLongClickName(name) },
                        )
                    }
                    // The trailing add chip is never selected and has no long-press action. It
                    // only calls onAddClick.
                    SketchChip(
                        stringResource(R.string.record_add_name),
                        false,
                        onAddClick,
                        "screen_record_tonic_add_chip",
                        add = true,
                    )
                }
            },
        )
        // Of the lines below the chips, only the time line is given the enabled flag here.
        TimeLine(
            stringResource(R.string.form_ate_time),
            time,
            onTimeClick,
            "field_record_time",
            enabled = enabled,
        )

        // The note and photo lines take their values and callbacks straight from the caller and
        // keep no state of their own.
        NoteLine(note, onNoteChange, stringResource(R.string.copy_e_g_gave_ad_and_d_after_a_meal))
        PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
    }
}

/** 一行补剂 = [−] 名称 数字 单位 */
@Composable
private fun TonicItemLine(
    index: Int,
    item: TonicItem,
    onRemove: () -> Unit,
    onAmountChange: (Double) -> Unit,
    onAmountClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // The displayed value, both step directions and the two bound checks all use this snapped
    // amount, not the raw item.amount, so what is shown and what is stepped stay the same.
    val amount = snapTonicAmount(item.amount, item.unit)
    // 单位显示：已知 key → 标签；未知 → 原样
    val unitLabel = if (item.unit in TonicUnits.ALL) stringResource(TonicUnits.label(item.unit)) else item.unit
    // The description is resolved here because stringResource cannot be called inside the
    // semantics lambda.
    val removeDesc = stringResource(R.string.copy_remove_supplement)
    // remember keeps one shape instance for the row across recompositions, so the outline is built
    // from the same seeded shape every time it is drawn.
    val wob = remember { WobbleShape(cornerRadius = 12.dp, seed = 97) }
    // Vertical padding gives each row its spacing inside the column.
    Column(modifier = Modifier.fillMaxWidth().paperRule(palette.line).padding(top = 8.dp, bottom = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 删除按钮：手绘线稿圆内的 −
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .semantics { contentDescription = removeDesc }
                    .appClickable(onClick = onRemove)
                    .testTag("action_tonic_remove_$index"),
                contentAlignment = Alignment.Center,
            ) {
                // The outer box carries the click, the description and the test tag. This inner
                // box only draws the outline and the sign.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .drawBehind {
                            // The cast expects the wobble shape to return a generic path outline.
                            // Any other outline type would throw a ClassCastException while
                            // drawing.
                            drawPath(
                                (wob.createOutline(size, layoutDirection, this) as Outline.Generic).path,
                                color = palette.coral,
                                style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // This "−" glyph sits centred inside the drawn coral outline.
                    Text("−", fontSize = 18.sp, lineHeight = 18.sp, color = palette.coral)
                }
            }
            // 名称：撑满中段，超长省略
            Text(
                text = item.name,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                color = palette.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The stepper text is the formatted snapped amount. Minus is disabled once the amount
            // is at amountFloor for the unit, and plus is disabled once it reaches amountCeiling.
            val valueDesc = formatTonicAmount(amount)
            // 步进键按边界置灰
            SketchStepper(
                value = valueDesc,
                unitText = unitLabel,
                onMinus = { onAmountChange(nextTonicAmountMinus(amount, item.unit)) },
                onPlus = { onAmountChange(nextTonicAmountPlus(amount, item.unit)) },
                onValueClick = onAmountClick,
                testTagPrefix = "field_tonic_amount_$index",
                enabledMinus = amount > amountFloor(item.unit),
                enabledPlus = amount < amountCeiling(item.unit),
            )
        }
    }
}
