/*
 * Renders the diaper-change form: three type sticker tiles, then colour and texture pickers that
 * appear only for the chosen type, an amount picker, a time line, an optional stock-deduction
 * section, and note and photo lines. All state is hoisted: every value comes in as a parameter and
 * every tap goes out through a callback, so the caller owns the record and must pass updated
 * values back for the form to change. The lookup helpers at the end map stored keys to string
 * resources and swatch colours and throw on any key they do not know, so every option key rendered
 * here must have a branch in them.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.SupplySizes
import com.cyvador.bubbook.data.inventory.diaperSizeChipLabelRes
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchCheck
import com.cyvador.bubbook.ui.components.sketch.SketchStepper
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile
import com.cyvador.bubbook.ui.components.sketch.Swatch
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.components.sketch.illustrationLivePoopFill
import com.cyvador.bubbook.ui.components.sketch.illustrationLiveColors
import com.cyvador.bubbook.ui.i18n.peeColorLabel
import com.cyvador.bubbook.ui.i18n.poopColorLabel
import com.cyvador.bubbook.ui.i18n.poopTextureLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Defaults make the stock section show by default: with deductFromStock true and supplies empty,
 * the user sees the no-nappy message instead of supply rows.
 */
@Composable
fun DiaperFields(
    diaperType: String,
    peeColor: String?,
    poopColor: String?,
    poopTexture: String?,
    amount: String,
    time: Long,
    note: String,
    photoPath: String,
    timeActive: Boolean,
    onTypeChange: (String) -> Unit,
    onPeeColorChange: (String?) -> Unit,
    onPoopColorChange: (String?) -> Unit,
    onPoopTextureChange: (String?) -> Unit,
    onAmountChange: (String?) -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    deductFromStock: Boolean = true,
    supplies: List<SupplyPickOption> = emptyList(),
    selectedSupplyId: String? = null,
    onSupplySelect: (String?) -> Unit = {},
    sizes: List<String> = emptyList(),
    selectedSize: String = "__all__",
    onSizeChange: (String) -> Unit = {},
    noStock: Boolean = false,
    noNappy: Boolean = false,
    diaperPieces: Int = 1,
    onDiaperPiecesChange: (Int) -> Unit = {},
    onDiaperPiecesClick: () -> Unit = {},
) {
    val pal = LocalAppPalette.current
    val copy = rememberUiCopy()
    // Only "mixed" turns on both sections; for example "pee" shows just the pee colours, and any
    // unrecognised type string shows neither colour section.
    val hasPee = diaperType == "pee" || diaperType == "mixed"
    val hasPoop = diaperType == "poop" || diaperType == "mixed"

    // 类型：三种尿布贴纸卡（湿 / 便 / 混合）。
    val tiles = listOf(
        DiaperTypeTile("pee", stringResource(R.string.diaper_pee), stringResource(R.string.form_diaper_pee_sub), IllustrationKind.Drop),
        DiaperTypeTile("poop", stringResource(R.string.diaper_poop), stringResource(R.string.form_diaper_poop_sub), IllustrationKind.Poop),
        DiaperTypeTile("mixed", stringResource(R.string.diaper_mixed), stringResource(R.string.form_diaper_mixed_sub), IllustrationKind.DiaperMixed),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A tile is Live only when its key equals diaperType; tapping always sends that key, even
        // for the tile already selected, so tapping a tile never clears the type.
        tiles.forEachIndexed { index, tile ->
            val selected = diaperType == tile.key
            StickerTile(
                title = tile.title,
                seed = index,
                state = if (selected) StickerState.Live else StickerState.Normal,
                modifier = Modifier.weight(1f),
                subtitle = tile.subtitle,
                icon = { live -> DiaperTypeGlyph(tile.kind, live) },
                onClick = { onTypeChange(tile.key) },
                testTag = "action_diaper_type_${tile.key}",
            )
        }
    }

    // Swatches toggle: tapping the selected colour sends null to clear it, while tapping any other
    // colour sends that colour, which replaces the current one.
    if (hasPee) {
        LinedField(label = stringResource(R.string.form_pee_color)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PEE_COLOR_OPTIONS.forEach { color ->
                    Swatch(
                        color = diaperColorSwatch(color), checked = color == peeColor,
                        onClick = { onPeeColorChange(if (color == peeColor) null else color) },
                        testTag = "action_diaper_pee_color_$color", label = peeColorLabel(color, copy),
                    )
                }
            }
        }
    }
    if (hasPoop) {
        LinedField(label = stringResource(R.string.form_poop_color)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                POOP_COLOR_OPTIONS.forEach { color ->
                    Swatch(
                        color = diaperColorSwatch(color), checked = color == poopColor,
                        onClick = { onPoopColorChange(if (color == poopColor) null else color) },
                        testTag = "action_diaper_poop_color_$color", label = poopColorLabel(color, copy),
                    )
                }
            }
        }
        // Texture uses the same toggle rule as the colours: picking the current texture sends
        // null.
        LinedField(label = stringResource(R.string.form_poop_texture)) {
            CirclePick(
                options = POOP_TEXTURE_OPTIONS, selected = poopTexture,
                onSelect = { onPoopTextureChange(if (it == poopTexture) null else it) },
                label = { poopTextureLabel(it!!, copy) }, optionTestTag = { "action_diaper_texture_$it" },
                spacing = 12.dp,
            )
        }
    }
    // 量：圆点大小
    LinedField(label = stringResource(R.string.form_diaper_amount)) {
        // Unlike the colour and texture pickers, onAmountChange is passed straight through with no
        // null-on-repeat wrapping; each option is labelled through diaperAmountLabelRes, which
        // throws for any key outside these three.
        CirclePick(
            options = listOf("less", "medium", "more"),
            selected = amount,
            onSelect = onAmountChange,
            label = { stringResource(diaperAmountLabelRes(it)) },
            optionTestTag = { "action_diaper_amount_$it" },
        )
    }
    // The form only reports the tap; the caller chooses the new time and passes it back through
    // time, and timeActive drives the line's highlighted state.
    TimeLine(
        label = stringResource(R.string.form_diaper_time), millis = time, onClick = onTimeClick,
        testTag = "field_record_time", showTrailing = timeActive,
    )
    // Everything down to the pieces stepper is skipped when deductFromStock is false, so none of
    // the supply, size or pieces callbacks can fire.
    if (deductFromStock) {
        // 扣除对象：胶带条 + 库存行（点尺码标签筛选，点行选扣哪件）。
        TapeLabel(
            stringResource(R.string.form_deduct),
            Modifier.padding(top = 18.dp, bottom = 6.dp),
            stringResource(R.string.action_optional),
            TapeTone.Mustard,
        )
        if (sizes.isNotEmpty()) {
            // A size with a chip label resource uses that string; otherwise the label is whatever
            // SupplySizes.require returns for the size.
            val labels = sizes.map { size -> diaperSizeChipLabelRes(size)?.let { stringResource(it) } ?: SupplySizes.require(size) }
            TapeTabs(
                options = labels,
                selectedIndex = sizes.indexOf(selectedSize).takeIf { it >= 0 },
                onSelect = { onSizeChange(sizes[it]) },
                optionTestTag = { "action_diaper_size_${sizes[it]}" },
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 4.dp, bottom = 2.dp),
            )
        }
        // The first true branch wins: noNappy beats noStock, so with both set the no-nappy text
        // shows; an empty list with both flags false shows that same no-nappy text.
        val message = when {
            noNappy -> R.string.copy_no_nappy_item_yet_you_can_still_log_a_di
            noStock -> R.string.copy_no_stock_to_deduct_for_this_size
            supplies.isEmpty() -> R.string.copy_no_nappy_item_yet_you_can_still_log_a_di
            else -> null
        }
        // Any message replaces the supply rows entirely, so a non-empty supplies list is hidden
        // whenever noNappy or noStock is true.
        if (message != null) {
            Text(
                text = stringResource(message),
                modifier = Modifier.padding(vertical = 8.dp),
                color = pal.ink2,
                fontSize = 13.sp,
            )
        } else {
            // Only the selected row's meta gets the pieces count, for example "remaining · 2
            // pieces" in the localised format when diaperPieces is 2.
            supplies.forEach { supply ->
                val selected = supply.id == selectedSupplyId
                // 已选行尾缀扣减片数。
                val rowMeta = if (selected) {
                    "${supply.remainingText} · ${stringResource(R.string.record_deduct_pieces, diaperPieces)}"
                } else {
                    supply.remainingText
                }
                // Once a supply is chosen, every other row is locked, which keeps the pick to a
                // single supply; tapping the chosen row again sends null to clear it.
                PaperRow(
                    title = supply.name,
                    testTag = "row_diaper_supply_${supply.id}",
                    subtitle = rowMeta,
                    leading = { Illustration(kind = IllustrationKind.Diaper, size = 28.dp) },
                    disabled = selectedSupplyId != null && !selected,
                    onClick = { onSupplySelect(if (selected) null else supply.id) },
                    trailing = {
                        SketchCheck(
                            checked = selected,
                            onCheckedChange = { onSupplySelect(if (it) supply.id else null) },
                            testTag = "action_diaper_supply_${supply.id}",
                            contentDescription = supply.name,
                        )
                    },
                )
            }
        }
        // 一次换多片时按片数扣减（默认 1）。
        if (selectedSupplyId != null) {
            // This shows whenever selectedSupplyId is non-null, even if a message is hiding the
            // supply rows.
            LinedField(label = stringResource(R.string.form_diaper_pieces)) {
                // The count never drops below 1 here: at 1, the decrement button is disabled and
                // onDec is also a no-op, while at 3 it sends 2; increments have no upper bound in
                // this form.
                SketchStepper(
                    value = diaperPieces.toString(),
                    unitText = stringResource(R.string.inventory_unit_piece),
                    onMinus = { if (diaperPieces > 1) onDiaperPiecesChange(diaperPieces - 1) },
                    onPlus = { onDiaperPiecesChange(diaperPieces + 1) },
                    onValueClick = onDiaperPiecesClick,
                    testTagPrefix = "field_diaper_pieces",
                    enabledMinus = diaperPieces > 1,
                )
            }
        }
    }
    // Note and photo lines show for every diaper type and whether or not stock deduction is on.
    NoteLine(value = note, onValueChange = onNoteChange, placeholder = stringResource(R.string.copy_e_g_a_bit_of_nappy_rash))
    PhotoLine(photoPath = photoPath, onPick = onPickPhoto, onRemove = onRemovePhoto)
}

/** 三种尿布类型的贴纸插图；选中时用高亮配色。 */
@Composable
private fun DiaperTypeGlyph(kind: IllustrationKind, live: Boolean) {
    val pal = LocalAppPalette.current
    // The live fill and line colours are read once and shared by all three kinds; a null line
    // colour leaves the Illustration default.
    val (liveFill, liveLine) = illustrationLiveColors()
    val line = if (live) liveLine else null
    // When not live, Drop borrows the Diaper illustration's fill for the night palette, while Poop
    // and DiaperMixed pass null fills; when live, DiaperMixed also gets the poop fill as an accent
    // and the live sticker background, and any other kind throws.
    when (kind) {
        IllustrationKind.Drop -> Illustration(
            kind = kind, size = 40.dp,
            fillColor = if (live) liveFill else illustrationFill(IllustrationKind.Diaper, pal.night),
            lineColor = line,
        )
        IllustrationKind.Poop -> Illustration(
            kind = kind, size = 40.dp,
            fillColor = if (live) illustrationLivePoopFill() else null,
            lineColor = line,
        )
        IllustrationKind.DiaperMixed -> Illustration(
            kind = kind, size = 40.dp, fillColor = if (live) liveFill else null,
            lineColor = line, accentColor = if (live) illustrationLivePoopFill() else null,
            backgroundColor = if (live) pal.stickerLive else pal.surface,
        )
        else -> error("尿布贴纸只有小便、大便、混合三种: $kind")
    }
}

/**
 * Throws IllegalStateException for any amount other than the three keys, so the option list
 * rendered by CirclePick in DiaperFields must stay within them.
 */
private fun diaperAmountLabelRes(amount: String): Int = when (amount) {
    "less" -> R.string.form_diaper_amount_less
    "medium" -> R.string.form_diaper_amount_medium
    "more" -> R.string.form_diaper_amount_more
    else -> error("未知尿布量: $amount")
}

/**
 * Public so other screens can reuse it: each stored colour label maps to a fixed ARGB colour, and
 * the same label string is what the pickers send through callbacks and embed in test tags. Any
 * label without a branch throws, so every value in the pee and poop option lists must appear here.
 */
fun diaperColorSwatch(label: String): Color = when (label) {
    "黄" -> Color(0xFFE5A93C)
    "深黄" -> Color(0xFFC9922A)
    "绿" -> Color(0xFF5C6B3A)
    "棕" -> Color(0xFF8C6D3B)
    "黑" -> Color(0xFF2E2A26)
    "粉/红" -> Color(0xFFA35848)
    "芥末黄" -> Color(0xFFC4B44A)
    "淡黄" -> Color(0xFFE8D070)
    "无色" -> Color(0xFFF4EFE6)
    "其他" -> Color(0xFFC4B8AE)
    else -> error("未知尿布颜色: $label")
}

/** 小便颜色选项（存中文原值，见 peeColorLabelRes）。 */
val PEE_COLOR_OPTIONS: List<String> = listOf("无色", "淡黄", "深黄", "粉/红", "其他")

/** 大便颜色选项（见 poopColorLabelRes）。 */
val POOP_COLOR_OPTIONS: List<String> = listOf("黄", "芥末黄", "绿", "棕", "黑", "其他")

/** 大便性状选项（见 poopTextureLabelRes）。 */
val POOP_TEXTURE_OPTIONS: List<String> = listOf("颗粒", "软便", "糊状", "水样", "成形")
