/*
 * Turns formula stage keys into display text and provides two chip rows: a filter row driven by
 * caller-supplied keys and a form picker for a single stage value. Both rows are stateless about
 * the selection. They show what the caller passes in and report changes through onSelect or
 * onStage. The picker keeps only a local flag for whether the custom-value dialog is open. A
 * custom value is accepted only after FormulaStages.forWrite returns without throwing; it then
 * goes to onStage and the dialog closes.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.FormulaStages
import com.cyvador.bubbook.ui.components.sketch.CapsuleTone
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.SketchCapsule
import com.cyvador.bubbook.ui.record.NumberInputDialog

// 喂养阶段胶囊行：展示用的标签文案。
// 自定义阶段的最大字符数（按去除首尾空白后的码点计）。
private const val STAGE_MAX_CHARS = 6

/** 枚举键 → 投放域文案；非内置档位为 null。 */
fun formulaStageLabelRes(stage: String): Int? = when (stage) {
    "1段" -> R.string.supply_formula_stage_1
    "2段" -> R.string.supply_formula_stage_2
    "3段" -> R.string.supply_formula_stage_3
    "4段" -> R.string.supply_formula_stage_4
    else -> null
}

/** 卡面的阶段角标：null/空白不显示，非内置档位按原串显示。 */
@Composable
fun formulaStageBadge(stage: String?): String? {
    // Trimming comes before the lookup, so "  2段 " resolves like "2段", and whitespace-only input
    // gives no badge.
    val key = stage?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A key with no built-in resource falls back to its trimmed text, unchanged.
    return formulaStageLabelRes(key)?.let { stringResource(it) } ?: key
}

/**
 * 筛选用阶段胶囊。
 * chipKeys 由调用屏传入；"__all__" 显示「全部」，"__unset__" 哨兵（未标阶段）显示对应文案，
 * 其余键按内置档位文案或原值展示。
 */
@Composable
fun FormulaStageChips(
    selectedKey: String,
    chipKeys: List<String>,
    onSelect: (String) -> Unit,
    testTagPrefix: String,
) {
    // 无可选项时不显示。
    if (chipKeys.isEmpty()) return
    // Each chip's test tag joins the prefix and the raw key with an underscore. Keys that are
    // neither sentinels nor built-in stages take their text from FormulaStages.require.
    CirclePick(
        options = chipKeys,
        selected = selectedKey,
        onSelect = onSelect,
        label = { k ->
            when (k) {
                "__all__" -> stringResource(R.string.action_all)
                "__unset__" -> stringResource(R.string.supply_formula_stage_unset)
                else -> formulaStageLabelRes(k)?.let { stringResource(it) } ?: FormulaStages.require(k)
            }
        },
        optionTestTag = { k -> "${testTagPrefix}_$k" },
        modifier = Modifier.padding(horizontal = 20.dp),
        spacing = 16.dp,
    )
}

/**
 * 录入 / 编辑表单内的阶段胶囊行（紧凑：选中即切换、再点取消）。
 * 内置档位 + 「其他」：「其他」常亮一枚空心，点了弹输入框录自定义值；
 * 若存量/编辑带入的阶段不在内置档位（或为历史自定义），以「自定义项 ✎」实心胶囊内嵌展示。
 */
@Composable
fun FormulaStagePicker(selectedStage: String?, onStage: (String?) -> Unit) {
    // The confirm callback runs outside composition, where stringResource can't be called, so its
    // error text comes from this context instead.
    val context = LocalContext.current
    // Dialog visibility. The trailing capsule sets it to true; dismiss, a successful confirm and
    // clear set it back to false.
    var custom by remember { mutableStateOf(false) }
    // 历史自定义阶段：非内置档位的选中值，作一枚可识别（带标签+✎）的输入值胶囊嵌在同一行。
    val customValue = selectedStage?.takeIf { it !in FormulaStages.ALL }
    // 内置档位胶囊 +「其他」入口；再点选中档取消。
    CirclePick<String?>(
        options = FormulaStages.ALL,
        selected = selectedStage,
        onSelect = { key -> onStage(if (key == selectedStage) null else key) },
        label = { key -> stringResource(formulaStageLabelRes(key!!)!!) },
        optionTestTag = { key -> "action_formula_stage_$key" },
        spacing = 14.dp,
        trailing = {
            val trailingLabel = customValue?.let { "$it ✎" }
                ?: stringResource(R.string.supply_formula_stage_other)
            val tone = if (customValue != null) CapsuleTone.Picked else CapsuleTone.Dashed
            SketchCapsule(trailingLabel, tone, onClick = { custom = true }, testTag = "action_formula_stage_custom")
        },
    )
    if (custom) {
        // The dialog opens prefilled with the current custom value, and offers clear only when one
        // exists. Length is counted in code points after trimming, so "  ab  " counts as 2 against
        // the cap of 6.
        NumberInputDialog(
            title = stringResource(R.string.supply_formula_stage_custom_title),
            hint = stringResource(R.string.supply_formula_stage_custom_hint),
            confirmText = stringResource(R.string.clock_confirm),
            onDismiss = { custom = false },
            // forWrite 拒绝时返回提示文案作为错误，对话框保持打开。
            onConfirm = inlined@{ raw ->
                val value = try {
                    // Raw input is passed to FormulaStages.forWrite, and only its result is
                    // stored, never the raw text.
                    FormulaStages.forWrite(raw)
                } catch (e: IllegalStateException) {
                    // A non-null return is the error path, so custom stays true and the dialog
                    // stays open.
                    return@inlined context.getString(R.string.supply_formula_stage_custom_hint)
                }
                // One stage field holds both kinds of value, so a custom value replaces any
                // built-in selection.
                onStage(value)  // 直接作为本次选中态
                custom = false
                // Null tells the dialog the input was accepted.
                null
            },
            initial = customValue.orEmpty(),
            keyboardType = KeyboardType.Text,
            extraAction = if (customValue != null) ({ onStage(null); custom = false }) else null,
            max = STAGE_MAX_CHARS,
            parse = { it.trim().codePointCount(0, it.trim().length) },
        )
    }
}
