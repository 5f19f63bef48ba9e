/*
 * Compose building blocks for formula inventory entry: an initial-quantity row that switches
 * between cans and grams, an opened/unopened selector, a collapsible mixing-ratio row, an open-can
 * banner and a restock card. Every composable here is stateless. Values arrive as parameters and
 * edits leave only through the on… callbacks, so the caller owns and updates all state. Can count
 * and per-can grams are combined through formulaCanGrams, and that result drives the preview
 * notes. The private CanInputs and GramsPresets helpers are shared by the initial row and the
 * restock card, so changes to them affect both.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.FormulaCanLogic
import com.cyvador.bubbook.data.inventory.formatSupplyQty
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CapsuleTone
import com.cyvador.bubbook.ui.components.sketch.SketchCapsule
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.SketchStepper
import com.cyvador.bubbook.ui.components.sketch.coralWash
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 每罐默认克数。 */
const val FORMULA_DEFAULT_PER_CAN = 800

/**
 * Passed to PackNumberBox as its digit limit for the per-can grams field in CanInputs.
 */
private const val PER_CAN_MAX_DIGITS = 4

/** 罐数 × 每罐克数 → 克数总量；任一侧非法（null 或越界）返回 null。 */
fun formulaCanGrams(cans: Int, perCan: Int?): Int? =
    if (cans in FormulaCanLogic.COUNT_RANGE && perCan != null && perCan in FormulaCanLogic.GRAMS_RANGE)
        /**
         * Both sides are validated before gramsFromCans is called. For example, a null perCan, or
         * cans outside COUNT_RANGE, yields null no matter what the other value is.
         */
        FormulaCanLogic.gramsFromCans(cans, perCan) else null

/** 毫升数 → 可读文案（≥ 1000 ml 用 L，否则 ml）。 */
fun formulaMakesText(ml: Double): String =
    if (ml >= 1000) "${formatSupplyQty(ml / 1000)} L" else "${formatSupplyQty(ml)} ml"

/**
 * 实时预览文案（初始库存区回显）：克数、对应份数与可冲调出的量。
 */
@Composable
fun formulaInitPreviewText(qty: Double, ratio: Double, perUnit: Double): String {
    // Precondition: this throws IllegalStateException when ratio or perUnit is zero, negative or
    // NaN. FormulaInitField calls this whenever grams > 0, so its caller must supply positive
    // values.
    check(ratio > 0 && perUnit > 0) { "冲调比必须大于 0" }
    // Worked example: qty 900 g with ratio 4.5 gives 200 servings. With perUnit 30, that is 6000
    // ml, which formulaMakesText renders in litres because it is at least 1000.
    val bags = qty / ratio
    return stringResource(
        R.string.supply_formula_init_preview,
        formatSupplyQty(qty), formatSupplyQty(bags), formulaMakesText(bags * perUnit),
    )
}

/**
 * 初始库存行：罐/克两种模式切换。
 * - 罐：罐数步进器 × 每罐克数输入，下方为常见规格快捷值；
 * - 克：显示调用方提供的 gramContent。
 * 克数有效时显示冲调预览。
 */
@Composable
fun FormulaInitField(
    mode: FormulaQtyMode,
    onMode: (FormulaQtyMode) -> Unit,
    cans: Int,
    onCans: (Int) -> Unit,
    perCan: Int?,
    onPerCan: (Int?) -> Unit,
    qty: Double,
    ratio: Double,
    perUnit: Double,
    /** 克模式下显示的输入内容。 */
    gramContent: @Composable () -> Unit,
) {
    val colors = LocalAppPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .paperRule(colors.line)
            .padding(top = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The selected index is mode.ordinal, and a tap maps the index back through
        // FormulaQtyMode.entries. The label list must therefore stay in the enum's declaration
        // order (can first, then gram), or a tap would select the wrong mode.
        SegmentHeader(
            stringResource(R.string.supply_init_qty),
            colors.ink2,
            listOf(
                stringResource(R.string.supply_formula_mode_can),
                stringResource(R.string.supply_formula_mode_gram),
            ),
            mode.ordinal,
            { onMode(FormulaQtyMode.entries[it]) },
            "action_formula_init_mode",
        )
        // In CAN mode the qty parameter is ignored, and grams comes from cans × perCan. It is null
        // when either value is invalid. In gram mode the caller's qty is used as is.
        val grams = if (mode == FormulaQtyMode.CAN) formulaCanGrams(cans, perCan)?.toDouble() else qty
        if (mode == FormulaQtyMode.CAN) {
            // The init row uses the default minCans, so the stepper cannot go below
            // COUNT_RANGE.first.
            CanInputs(cans, onCans, perCan, onPerCan, testTagPrefix = "field_formula_init")
            GramsPresets(perCan, onPerCan, "action_formula_init_spec")
        } else {
            // The gram-mode input is supplied entirely by the caller, so this composable neither
            // reads nor changes qty here.
            Row(verticalAlignment = Alignment.CenterVertically) { gramContent() }
        }
        // 仅在克数有效时显示预览
        if (grams != null && grams > 0) {
            // A null or non-positive grams value hides the note. This also keeps
            // formulaInitPreviewText from being reached with an empty quantity.
            PreviewNote(formulaInitPreviewText(grams, ratio, perUnit), "note_formula_init_preview")
        }
    }
}

/**
 * 开瓶状态分段选择：未开瓶 / 已开瓶。
 */
@Composable
fun FormulaOpenStateHeader(
    opened: Boolean,
    onOpened: (Boolean) -> Unit,
) {
    val colors = LocalAppPalette.current
    Column(
        modifier = Modifier.fillMaxWidth().paperRule(colors.line).padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Index 1 stands for opened and index 0 for unopened. The callback turns the tapped index
        // back into a Boolean with it == 1.
        SegmentHeader(
            stringResource(R.string.supply_formula_open_state), colors.ink2,
            listOf(stringResource(R.string.supply_formula_unopened), stringResource(R.string.supply_formula_opened)),
            if (opened) 1 else 0, { onOpened(it == 1) }, "action_formula_open_state",
        )
    }
}

/**
 * 冲调比例行：折叠时显示比例摘要与「修改 ▾ / 收起 ▴」切换；
 * 展开后显示克数与毫升两行步进器。
 */
@Composable
fun FormulaRatioField(
    expanded: Boolean,
    onToggle: () -> Unit,
    qty: Double,
    ratio: Double,
    /** 克数步进器。 */
    gramsStepper: @Composable () -> Unit,
    /** 毫升数步进器。 */
    mlStepper: @Composable () -> Unit,
) {
    val colors = LocalAppPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // 展开时底部留更多空间
            .paperRule(colors.line)
            .padding(top = 4.dp, bottom = if (expanded) 10.dp else 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The summary always shows the current qty and ratio, whether or not the steppers
            // below are visible.
            Text(
                text = stringResource(R.string.supply_formula_ratio_summary, formatSupplyQty(qty), formatSupplyQty(ratio)),
                modifier = Modifier.weight(1f).padding(end = 8.dp).testTag("text_formula_ratio_summary"),
                color = colors.ink2,
                fontSize = 15.sp,
                lineHeight = 20.sp,
            )
            // Only the label changes here. Flipping expanded is left to the caller through
            // onToggle, and the new state arrives on the next recomposition.
            Text(
                text = if (expanded) "${stringResource(R.string.supply_formula_ratio_collapse)} ▴" else "${stringResource(R.string.supply_formula_ratio_edit)} ▾",
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .appClickable(onClick = onToggle)
                    .padding(horizontal = 4.dp, vertical = 12.dp)
                    .testTag("action_formula_ratio_toggle"),
                color = colors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The two stepper slots are composed only while expanded, so their content leaves
        // composition when the row collapses.
        if (expanded) {
            RatioRow(stringResource(R.string.inventory_scoop_g), gramsStepper)
            RatioRow(stringResource(R.string.inventory_scoop_ml), mlStepper)
        }
    }
}

@Composable
private fun RatioRow(label: String, stepper: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 96 dp label width lines up the two steppers. Labels longer than two lines are
        // cut off.
        Text(
            text = label,
            modifier = Modifier.width(96.dp),
            color = LocalAppPalette.current.ink2,
            fontSize = 15.sp,
            maxLines = 2,
        )
        stepper()
    }
}

/** 开罐提示卡：标题 + 说明，右侧为开罐按钮（已开时禁用）。 */
@Composable
fun FormulaOpenBanner(cans: Int, qty: Double, opened: Boolean, onOpen: () -> Unit) {
    val colors = LocalAppPalette.current
    // 提醒样式：coral 淡底 + coral 描边
    val alert = colors.coralWash()
    Row(
        modifier = Modifier
            .padding(vertical = 6.dp)
            .fillMaxWidth()
            .sketchCard(alert, colors.coral, 12.dp, 61, 1.3.dp)
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp)
            .testTag("card_formula_open_banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f).padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title formats cans as passed and qty through formatSupplyQty. The string
            // resource must accept an integer and a string argument in that order.
            Text(
                stringResource(R.string.supply_formula_open_banner_title, cans, formatSupplyQty(qty)),
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            Text(
                stringResource(R.string.supply_formula_open_banner_sub),
                color = colors.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // Once opened is true the button is disabled, so onOpen cannot fire a second time from
        // this banner.
        SketchPrimaryButton(
            stringResource(R.string.supply_formula_open_can),
            onOpen,
            "action_formula_open_can",
            enabled = !opened,
        )
    }
}

/**
 * 补货卡片：输入罐数与每罐克数，有效时预览补货后的库存。
 */
@Composable
fun FormulaRestockCard(
    cans: Int,
    onCans: (Int) -> Unit,
    perCan: Int?,
    onPerCan: (Int?) -> Unit,
    stock: Int,
) {
    val colors = LocalAppPalette.current
    Column(
        modifier = Modifier
            .padding(top = 14.dp, bottom = 4.dp)
            .fillMaxWidth()
            .sketchCard(colors.surface, colors.ink3, 10.dp, 97, 1.3.dp)
            .padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 12.dp)
            .testTag("card_formula_restock"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.supply_formula_restock_title), color = colors.ink, fontSize = 16.sp, lineHeight = 20.sp,
        )
        // minCans = 0 lets the restock count go down to zero, which the init row does not allow.
        CanInputs(cans, onCans, perCan, onPerCan, testTagPrefix = "field_formula_restock", minCans = 0)
        // Zero cans suppresses the preview, even though the restock stepper may rest at zero.
        val grams = if (cans > 0) formulaCanGrams(cans, perCan) else null
        if (grams != null) {
            // The last argument is stock plus the added cans. For example, stock 3 with 2 cans
            // restocked gives 5.
            PreviewNote(
                stringResource(R.string.supply_formula_restock_preview, cans, grams.toString(), stock + cans),
                "note_formula_restock_preview",
            )
        }
    }
}

/**
 * 罐模式输入：罐数步进器（限制在 minCans 与 COUNT_RANGE 上限之间）× 每罐克数输入框。
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun CanInputs(
    cans: Int,
    onCans: (Int) -> Unit,
    perCan: Int?,
    onPerCan: (Int?) -> Unit,
    testTagPrefix: String,
    minCans: Int = FormulaCanLogic.COUNT_RANGE.first,
) {
    val colors = LocalAppPalette.current
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Decrement is clamped at minCans and increment at COUNT_RANGE.last. The enabled and
        // incEnabled flags also grey out each button at its bound. Example: with minCans 0 and
        // cans 0, decrement is disabled, and a tap could still not go below 0.
        SketchStepper(
            value = cans.toString(), unitText = stringResource(R.string.supply_formula_cans_label),
            onMinus = { onCans((cans - 1).coerceAtLeast(minCans)) }, onPlus = { onCans((cans + 1).coerceAtMost(FormulaCanLogic.COUNT_RANGE.last)) },
            onValueClick = null, testTagPrefix = "${testTagPrefix}_cans",
            enabledMinus = cans > minCans, enabledPlus = cans < FormulaCanLogic.COUNT_RANGE.last,
            compact = true,
        )
        Text("×", modifier = Modifier.padding(horizontal = 4.dp), color = colors.ink3, fontSize = 17.sp)
        // perCan may be null while the box is empty. That null is what makes formulaCanGrams
        // return null and hides the previews.
        PackNumberBox(perCan, onPerCan, "${testTagPrefix}_per_can", PER_CAN_MAX_DIGITS)
        UnitText(stringResource(R.string.supply_formula_per_can_label))
    }
}

/** 常见每罐克数预设，点选即填入；选中项为实线，其余为虚线。 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun GramsPresets(
    perCan: Int?,
    onPerCan: (Int?) -> Unit,
    testTagPrefix: String,
) {
    val colors = LocalAppPalette.current
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.supply_formula_common_specs),
            modifier = Modifier.padding(end = 2.dp),
            color = colors.ink3,
            fontSize = 13.sp,
        )
        // A preset is shown as picked only when perCan equals it exactly. A null or custom perCan
        // leaves every capsule dashed. Tapping a capsule sends the preset through the same
        // onPerCan callback as typing.
        for (preset in FormulaCanLogic.GRAMS_PRESETS) {
            SketchCapsule(
                text = "${preset}g",
                tone = if (perCan == preset) CapsuleTone.Picked else CapsuleTone.Dashed,
                testTag = "${testTagPrefix}_$preset",
                onClick = { onPerCan(preset) },
                seed = preset,
            )
        }
    }
}
