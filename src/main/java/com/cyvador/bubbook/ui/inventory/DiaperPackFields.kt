/*
 * Builds the diaper quantity inputs for the initial-setup form and the restock form, where the
 * user enters either a pack count times a per-pack size or a plain piece count. Both public entry
 * points draw a mode header row, then the inputs for the current mode, then an optional hint. The
 * header turns a segment index into a DiaperQtyMode through onMode. All values are held by the
 * caller. Each box reports a parsed Int? through its callback and only redraws from the value
 * passed back in, so the caller must store what it receives.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.DiaperPackLogic
import com.cyvador.bubbook.ui.diaperStockAfterInbound
import com.cyvador.bubbook.ui.components.sketch.SketchSegment
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.coralWash
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * 尿不湿双模（整包 / 整片）输入控件。
 *
 * - `DiaperInitField`：初始化表单里的尿不湿字段——标题与模式切换同一行，下一行为对应输入
 *   （整包时为「包数 × 件装」，整片时为调用方给的 `pieceContent`）。
 * - `DiaperRestockCard`：补货入库表单里的尿不湿卡片——标题行 + 右侧双模切换同行，
 *   下方为对应输入（整包时为「包数 × 件装」，整片时为一格草稿框 + 单位），
 *   再附一行入库后库存的回显 hint。
 *
 * 两者共用 [PackInputs]（包数 × 件装）、[PackNumberBox]（草稿数字格，占位 `0`）
 * 与 [PreviewNote]（淡色回显 hint）。
 */

/** 包数/件装/件数等输入框的默认最大位数（超出部分截掉）。 */
private const val PACK_INPUT_MAX_DIGITS = 3

/**
 * 初始化表单里的尿不湿字段。占满整宽、用一条细水平线（paperRule）打底，内边距 top 6、bottom 12。
 *
 * 标题与模式切换同一行（见 [SegmentHeader]）；输入区（整包的包数 × 件装 / 整片的 [pieceContent]）
 * 独占下一行。
 */
@Composable
fun DiaperInitField(
    mode: DiaperQtyMode,
    onMode: (DiaperQtyMode) -> Unit,
    packs: Int?, perPack: Int?,
    onPacks: (Int?) -> Unit, onPerPack: (Int?) -> Unit,
    /** [DiaperQtyMode.PIECE] 时的单数量字段内容。 */
    pieceContent: @Composable () -> Unit,
) {
    // The palette is read once here, and its line and ink2 colours drive the rule under the field
    // and the title colour.
    val p = LocalAppPalette.current
    // 标题用 ink2；内边距 top 6、bottom 12。
    Column(
        Modifier.fillMaxWidth().paperRule(p.line).padding(top = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题在左、「整包 / 整片」切换器在右，同一行。
        ModeHeader(
            stringResource(R.string.supply_init_qty),
            p.ink2,
            mode,
            onMode,
            "action_diaper_init_mode",
        )
        // Any mode other than PACK falls to the else branch, so the caller's pieceContent is shown
        // for every non-pack mode.
        when (mode) {
            // 输入控件独占下一行。
            DiaperQtyMode.PACK -> {
                // The "field_diaper_init" prefix yields the tags field_diaper_init_packs and
                // field_diaper_init_per_pack inside PackInputs.
                PackInputs(packs, perPack, onPacks, onPerPack, "field_diaper_init")
                // 实时回显"将记录 N 片"淡 hint（N=packs×perPack，要 packs、perPack 都填才显示）。
                val pieces = packPieces(packs, perPack)
                // Only a non-null result is formatted into the preview string, so the hint appears
                // and disappears as the second box is filled or cleared.
                if (pieces != null) {
                    PreviewNote(
                        stringResource(R.string.supply_diaper_init_preview, pieces),
                        "note_diaper_init_preview",
                    )
                }
            }
            // 整片模式：调用方给的数量字段，包进一行并垂直居中。
            else -> Row(verticalAlignment = Alignment.CenterVertically) { pieceContent() }
        }
    }
}

/**
 * 补货入库表单里的尿不湿卡片。
 * 标题行 + 右侧双模切换（整包 / 整片）同一行，下方为对应输入：整片为一格草稿框 + 「片」，
 * 整包为「包数框 × 件装框」。随后一行淡色 hint 回显入库后将达多少片（能折算时附约多少包）。
 *
 * @param packSize 整片模式下用于折算「约 XX.X 包」的件装；可空，空则只报片数。
 */
@Composable
fun DiaperRestockCard(
    mode: DiaperQtyMode,
    onMode: (DiaperQtyMode) -> Unit,
    packs: Int?, perPack: Int?, pieces: Int?,
    onPacks: (Int?) -> Unit, onPerPack: (Int?) -> Unit, onPieces: (Int?) -> Unit,
    /** 入库前当前库存（片）—— 推算「入库后将达」（整包 = +packs×perPack；整片 = +pieces）。 */
    currentStock: Double,
    /** 件装（片/包）—— 整片模式下「约 XX.X 包」的参考值；可空，空则不算包数、只报片数。 */
    packSize: Int?,
) {
    // The outer padding sits outside the sketchCard background, so the 14dp top gap is not
    // painted.
    val p = LocalAppPalette.current
    // 草稿卡片：surface 底、ink3 描边。
    val cardModifier = Modifier.padding(top = 14.dp, bottom = 4.dp).fillMaxWidth()
        .sketchCard(p.surface, p.ink3, 10.dp, 97, 1.3.dp)
    // This padding comes after sketchCard in the chain, so it insets the content inside the drawn
    // card rather than spacing the card from its neighbours.
    Column(
        cardModifier.padding(start = 14.dp, top = 4.dp, end = 10.dp, bottom = 12.dp)
            .testTag("card_diaper_restock"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题 + 双模切换器同一行（见 [SegmentHeader]）。
        ModeHeader(
            stringResource(R.string.supply_diaper_restock_title),
            p.ink,
            mode,
            onMode,
            "action_diaper_restock_mode",
        )
        // 整包 = 包数 × 件装；整片 = 一格草稿框（最多 4 位）+ 片。
        when (mode) {
            // In pack mode the pieces value and onPieces are not used by the inputs, though pieces
            // may still hold an earlier value.
            DiaperQtyMode.PACK -> PackInputs(packs, perPack, onPacks, onPerPack, "field_diaper_restock")
            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // maxDigits 4 allows up to 9999 pieces and also makes PackNumberBox use its wider
                // 76dp width.
                PackNumberBox(pieces, onPieces, "field_diaper_restock_pieces", maxDigits = 4)
                UnitText(stringResource(R.string.supply_unit_piece))
            }
        }
        // 该模式下将入库的片数（整包 = 包数 × 件装，要 packs、perPack 都填才有；整片 = pieces）。
        val inboundPieces = when (mode) {
            // Pack mode derives the inbound count from the two boxes, while piece mode uses pieces
            // directly. Either may be null when inputs are empty.
            DiaperQtyMode.PACK -> packPieces(packs, perPack)
            else -> pieces
        }
        // 入库后将达库存（片）；折算包数用的件装 = 整包模式用本次填的 perPack、整片模式用 packSize。
        val after = inboundPieces?.let { diaperStockAfterInbound(currentStock, it) }
        // Both checks must pass before a hint is built, which keeps the inbound count and the
        // stock after it non-null in the strings below.
        if (inboundPieces != null && after != null) {
            // Pack mode divides by the per-pack size just typed, while piece mode falls back to
            // packSize, which may be null.
            val denomPerPack = if (mode == DiaperQtyMode.PACK) perPack else packSize
            // 能折算时附「约 XX.X 包」；否则只报片数。
            val approx = DiaperPackLogic.formatApproxPacks(after.toDouble(), denomPerPack)
            // The packs string takes three arguments and the plain one takes two, so the argument
            // order must match each resource.
            val hint = if (approx != null)
                stringResource(R.string.supply_diaper_restock_preview_packs, inboundPieces, after, approx)
            else
                stringResource(R.string.supply_diaper_restock_preview, inboundPieces, after)
            PreviewNote(hint, "note_diaper_after_inbound")
        }
    }
}

/** 双模切换标题行：选项为「整包」/「整片」，把选中下标映射为 [DiaperQtyMode]。 */
@Composable
private fun ModeHeader(
    title: String,
    ink: Color,
    mode: DiaperQtyMode,
    onMode: (DiaperQtyMode) -> Unit,
    testTagPrefix: String,
) {
    // The order here fixes the mapping: index 0 is the pack label and index 1 is the piece label,
    // matching selectedIndex and onSelect below.
    val options = listOf(
        stringResource(R.string.supply_diaper_mode_pack),
        stringResource(R.string.supply_diaper_mode_piece),
    )
    // Any mode that is not PACK highlights the second segment.
    val selectedIndex = if (mode == DiaperQtyMode.PACK) 0 else 1
    // The lambda is kept across recompositions and rebuilt only when onMode changes. Any index
    // other than 0 becomes PIECE.
    val onSelect = remember(onMode) {
        { index: Int -> onMode(if (index == 0) DiaperQtyMode.PACK else DiaperQtyMode.PIECE) }
    }
    // testTagPrefix is passed straight to SketchSegment, which builds the tags for its own
    // options.
    SegmentHeader(title, ink, options, selectedIndex, onSelect, testTagPrefix)
}

/**
 * 标题与分段切换器同一行：标题在左（weight 1 占满余宽、最多两行），
 * 切换器（[SketchSegment]）保持自然宽度贴右。
 */
@Composable
fun SegmentHeader(
    title: String,
    ink: Color,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    testTagPrefix: String,
) {
    // The row fills the width so the weighted title can take whatever space the segment leaves.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title absorb the leftover width. A long title wraps and is cut off
        // after two lines instead of pushing the segment off the right edge.
        Text(
            title, Modifier.weight(1f).padding(end = 8.dp),
            color = ink, fontSize = 16.sp, lineHeight = 20.sp, maxLines = 2,
        )
        // The segment is not weighted, so it keeps its natural width at the end of the row.
        SketchSegment(options, selectedIndex, onSelect, testTagPrefix)
    }
}

/** 整包模式数量行：包数框 + 单位 × 件装框 + 单位（可换行）。 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun PackInputs(
    packs: Int?, perPack: Int?,
    onPacks: (Int?) -> Unit, onPerPack: (Int?) -> Unit, testTagPrefix: String,
) {
    // The palette here only colours the × sign. The boxes and unit labels read their own colours.
    val p = LocalAppPalette.current
    // FlowRow lets the per-pack group wrap onto a new line on narrow widths, with 6dp gaps both
    // across and down.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Both boxes use the default three-digit limit, so each value is capped at 999.
        PackNumberBox(packs, onPacks, "${testTagPrefix}_packs")
        // 单位字用 ink2（异于输入值的 ink）。
        UnitText(stringResource(R.string.supply_diaper_packs_label))
        // × —— ink3 淡色衬托主输入。
        Text(
            "\u00D7", Modifier.padding(horizontal = 4.dp),
            color = p.ink3, fontSize = 17.sp,
        )
        // The per_pack suffix keeps this tag distinct from the packs box sharing the same prefix.
        PackNumberBox(perPack, onPerPack, "${testTagPrefix}_per_pack")
        UnitText(stringResource(R.string.supply_diaper_per_pack_label))
    }
}

/** 数量框右侧单位字（如「片」「包」）——ink2、单行。调用方给出 localized 文案。 */
@Composable
fun UnitText(text: String) {
    // ink2 sets the unit apart from the ink used for the numbers, and maxLines 1 keeps the unit
    // from wrapping beside a box.
    val p = LocalAppPalette.current
    Text(text, color = p.ink2, fontSize = 15.sp, maxLines = 1)
}

/**
 * 小数字输入框（草稿盒，占位 `0`）。数字大字居中，空且未聚焦时显示淡色占位。
 * 草稿盒（sketchCard bg=bg；聚焦描边 accent、未聚焦描边 ink2）作为背景画在字段后。
 */
@Composable
fun PackNumberBox(
    value: Int?,
    onChange: (Int?) -> Unit,
    testTag: String,
    /** 输入位数上限（默认 3 位）。 */
    maxDigits: Int = PACK_INPUT_MAX_DIGITS,
) {
    // The focused flag is local to each box and starts false. It controls both the border colour
    // and whether the placeholder shows.
    val p = LocalAppPalette.current
    // 焦点态经 onFocusChanged 跟踪、驱动描边变色（聚焦 accent、未聚焦 ink2）。
    var focused by remember { mutableStateOf(false) }
    // The text is always rebuilt from value, so the box shows exactly what the caller stores.
    // Input is filtered to digits and cut before parsing, so "12345" becomes 123, while "0" or
    // "000" parse to 0 and become null, which empties the box. The sketchCard seed,
    // testTag.hashCode() and 63, always falls in 0..63.
    BasicTextField(
        value = value?.toString().orEmpty(),
        // 过滤非数字 + 截 maxDigits 位；空 / ≤0 → null（数量必须 ≥1）。
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(maxDigits).toIntOrNull()?.takeIf { it > 0 }) },
        modifier = Modifier
            // 超过 3 位时加宽到 76dp 免溢出，其余 64dp。
            .width(if (maxDigits > 3) 76.dp else 64.dp).height(44.dp)
            .onFocusChanged { focused = it.isFocused }
            // 草稿盒：bg 底，描边——聚焦 accent、否则 ink2。
            .sketchCard(p.bg, if (focused) p.accent else p.ink2, 8.dp, testTag.hashCode() and 63, 1.3.dp)
            .testTag(testTag),
        textStyle = scrapNumStyle(20.sp, p.ink).copy(fontFeatureSettings = appNumFontFeatures, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        cursorBrush = SolidColor(p.accent),
        // 居中的 `0` 占位：空 + 不聚焦时显示。
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
                // The placeholder is hidden while focused, so an empty box being edited shows only
                // the cursor.
                if (value == null && !focused) {
                    Text("0", style = scrapNumStyle(20.sp, p.ink3), textAlign = TextAlign.Center)
                }
                // The inner field is drawn after the placeholder, so the cursor and typed text sit
                // on top of it.
                inner()
            }
        },
    )
}

/**
 * 淡色回显 hint：文字底下用 coralWash 填充一个抖动圆角形状，带 testTag 方便 UI 测试。
 */
@Composable
fun PreviewNote(text: String, testTag: String) {
    // The palette supplies both the text colour and the coralWash fill behind it.
    val p = LocalAppPalette.current
    // 圆角 8dp 的抖动形状，只建一次。
    val shape = remember { WobbleShape(8.dp, 133) }
    // drawBehind sits between the two paddings, so the wash covers the text plus its 10dp and 5dp
    // inner padding but not the 2dp gap above.
    Text(
        text,
        Modifier
            .padding(top = 2.dp)
            // 用 coralWash 填充抖动形状作底。
            .drawBehind { drawPath((shape.createOutline(size, layoutDirection, this) as Outline.Generic).path, p.coralWash()) }
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .testTag(testTag),
        color = p.ink,
        fontSize = 14.sp, lineHeight = 19.sp,
    )
}

/**
 * 由 packs×perPack 算入库片数；任一缺失 → null。供整包模式预览。
 */
fun packPieces(packs: Int?, perPack: Int?): Int? =
    if (packs != null && perPack != null) DiaperPackLogic.piecesFromPacks(packs, perPack) else null
