/*
 * Renders the timeline filter as a bottom sheet holding a sticker grid, an optional diaper
 * sub-filter and a Done button. The body keeps no selection state of its own: every tick reads the
 * selected sets and diaper mode from its parameters and reports taps through callbacks, so the
 * caller must feed the updated state back in. The grid lists an "all" cell first, then the
 * built-in keys from landedKeys, then each custom type. The diaper mode card appears only while
 * the "diaper" key is selected. filterSelectionNames builds the summary line above the grid,
 * ordered by FILTER_TYPE_ORDER.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.FitText
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.i18n.recordShortTitleRes
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons

/**
 * 筛选底部面板：按类型多选过滤时间轴。
 * 空选 = 显示全部。
 */
@Composable
fun TimelineFilterSheet(
    selectedTypes: Set<String>,
    selectedCustomTypeIds: Set<String>,
    diaperMode: DiaperFilterMode,
    landedKeys: List<String>,
    customTypes: List<CustomRecordTypeEntity>,
    onDismiss: () -> Unit,
    onToggleType: (String) -> Unit,
    onToggleCustom: (String) -> Unit,
    onDiaperModeChange: (DiaperFilterMode) -> Unit,
    onClear: () -> Unit,
) {
    // The sheet is always passed visible = true, so showing or hiding it depends on whether the
    // caller composes this function at all.
    SketchSheet(
        visible = true,
        onDismissRequest = onDismiss,
        testTag = "screen_home_filter_sheet",
        title = stringResource(R.string.home_filter_title),
    ) {
        // Done is wired to onDismiss, so tapping Done and tapping the scrim both just close the
        // sheet; toggles have already been reported by the time either happens.
        TimelineFilterBody(
            selectedTypes = selectedTypes,
            selectedCustomTypeIds = selectedCustomTypeIds,
            diaperMode = diaperMode,
            landedKeys = landedKeys,
            customTypes = customTypes,
            onToggleType = onToggleType,
            onToggleCustom = onToggleCustom,
            onDiaperModeChange = onDiaperModeChange,
            onClear = onClear,
            onDone = onDismiss,
        )
    }
}

/**
 * Stateless body usable outside the sheet; each selection change goes out through a callback and
 * comes back as new parameters.
 */
@Composable
fun TimelineFilterBody(
    selectedTypes: Set<String>,
    selectedCustomTypeIds: Set<String>,
    diaperMode: DiaperFilterMode,
    landedKeys: List<String>,
    customTypes: List<CustomRecordTypeEntity>,
    onToggleType: (String) -> Unit,
    onToggleCustom: (String) -> Unit,
    onDiaperModeChange: (DiaperFilterMode) -> Unit,
    onClear: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalAppPalette.current
    // The "custom" key is dropped because custom types get their own cells; builtinTitles holds
    // sticker labels, looked up with getValue for every Builtin cell.
    val builtinTitles = landedKeys.filter { it != "custom" }.associateWith { stringResource(recordShortTitleRes(it)) }
    // Summary titles are looked up separately because filterTitleRes also takes diaperMode, so the
    // summary can word the diaper entry differently from its sticker label.
    val builtinFilterTitles = landedKeys.filter { it != "custom" }.associateWith {
        stringResource(filterTitleRes(it, diaperMode))
    }
    // getValue throws on a missing key, so every selected key that appears in FILTER_TYPE_ORDER
    // must also be among landedKeys (other than "custom").
    val selectionNames =
        filterSelectionNames(selectedTypes, selectedCustomTypeIds, customTypes) { builtinFilterTitles.getValue(it) }
    // An empty name list means nothing is filtered, so the summary reads the same "all" text as
    // the first sticker.
    val selectionSummary = if (selectionNames.isEmpty()) {
        stringResource(R.string.action_all)
    } else {
        selectionNames.joinToString("、")
    }
    // Cell order is fixed: All, then built-ins in landedKeys order, then custom types in list
    // order; e.g. 3 built-ins and 2 custom types give 6 cells.
    val gridCells = buildList {
        add(FilterCell.All)
        landedKeys.filter { it != "custom" }.forEach { add(FilterCell.Builtin(it)) }
        customTypes.forEach { add(FilterCell.Custom(it)) }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = selectionSummary,
            color = p.ink2,
            fontSize = 13.5.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-10).dp)
                .padding(bottom = 4.dp),
        )
        // Height is capped at 420dp and scrolls beyond that, so long custom type lists cannot push
        // the Done button off the sheet.
        Column(
            modifier = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(top = 4.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cells are laid out four per row; the 6-cell example becomes a row of 4 and a row of
            // 2.
            gridCells.chunked(4).forEachIndexed { rowIndex, row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // index is the cell's position in the flat list, e.g. row 1, cell 2 gives 1 *
                    // 4 + 2 = 6; StickerTile receives it per tile.
                    row.forEachIndexed { cellIndex, cell ->
                        val index = rowIndex * 4 + cellIndex
                        when (cell) {
                            FilterCell.All -> {
                                // "All" is lit only when both selection sets are empty, and
                                // tapping it clears them through onClear instead of toggling
                                // anything.
                                val on = selectedTypes.isEmpty() && selectedCustomTypeIds.isEmpty()
                                FilterSticker(
                                    label = stringResource(R.string.action_all),
                                    index = index,
                                    selected = on,
                                    testTag = "screen_home_filter_chip_all",
                                    onClick = onClear,
                                    modifier = Modifier.weight(1f),
                                ) { selected ->
                                    Icon(
                                        LucideIcons.LayoutGrid,
                                        null,
                                        modifier = Modifier.size(34.dp).padding(3.dp),
                                        tint = if (selected) p.onStickerLive else p.ink,
                                    )
                                }
                            }
                            is FilterCell.Builtin -> {
                                val k = cell.key
                                // Built-in selection is membership of the raw key in
                                // selectedTypes; toggling reports the same key.
                                val on = selectedTypes.contains(k)
                                FilterSticker(
                                    label = builtinTitles.getValue(k),
                                    index = index,
                                    selected = on,
                                    testTag = "screen_home_filter_chip_$k",
                                    onClick = { onToggleType(k) },
                                    modifier = Modifier.weight(1f),
                                ) { selected -> TypeGlyph(k, size = 34.dp, selected = selected) }
                            }
                            is FilterCell.Custom -> {
                                // Custom ids are compared as strings, matching the String set and
                                // the id string used by filterSelectionNames.
                                val id = cell.type.id.toString()
                                val on = selectedCustomTypeIds.contains(id)
                                FilterSticker(
                                    label = cell.type.name,
                                    index = index,
                                    selected = on,
                                    testTag = "screen_home_filter_chip_custom_$id",
                                    onClick = { onToggleCustom(id) },
                                    modifier = Modifier.weight(1f),
                                ) { selected ->
                                    TypeGlyph(
                                        "custom",
                                        size = 34.dp,
                                        iconKey = cell.type.icon,
                                        colorHex = cell.type.color,
                                        selected = selected,
                                    )
                                }
                            }
                        }
                    }
                    // Spacers with the same weight fill the short last row so its stickers keep
                    // the width of a full row's; a row of 2 gets 2 spacers, a full row gets none.
                    repeat(4 - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // Size and fade specs are both chosen through AppMotion.spec, which receives the
        // reduced-motion flag alongside the full spec.
        val motionSpec = AppMotion.spec<IntSize>(
            reducedMotion = LocalReducedMotion.current,
            normal = AppMotion.spatialDefault(),
        )
        val fadeSpec = AppMotion.spec<Float>(
            reducedMotion = LocalReducedMotion.current,
            normal = AppMotion.effectsDefault(),
        )
        // The diaper sub-filter depends only on the built-in "diaper" key being selected, not on
        // diaperMode.
        val diaperSelected = selectedTypes.contains("diaper")
        AnimatedVisibility(
            visible = diaperSelected,
            enter = expandVertically(animationSpec = motionSpec) + fadeIn(animationSpec = fadeSpec),
            exit = shrinkVertically(animationSpec = motionSpec) + fadeOut(animationSpec = fadeSpec),
        ) {
            // Inside AnimatedVisibility the card keeps composing during the exit animation, when
            // diaperSelected is already false, so its chips are disabled while shrinking away.
            DiaperModeCard(
                mode = diaperMode,
                selected = diaperSelected,
                onModeChange = onDiaperModeChange,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // The button is never disabled; an empty selection simply means show everything.
        SketchPrimaryButton(
            text = stringResource(R.string.copy_done),
            onClick = onDone,
            modifier = Modifier.padding(top = 14.dp),
            testTag = "action_timeline_filter_done",
            enabled = true,
        )
    }
}

/**
 * Row of three mutually exclusive mode chips and a hint, outlined with a dashed wobbly border
 * drawn behind the content.
 */
@Composable
private fun DiaperModeCard(
    mode: DiaperFilterMode,
    selected: Boolean,
    onModeChange: (DiaperFilterMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalAppPalette.current
    // The fixed seed inside remember keeps the same wobble outline across recompositions instead
    // of rebuilding the shape each time.
    val shape = remember { WobbleShape(cornerRadius = 14.dp, seed = 211) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("screen_home_filter_diaper_sub")
            .drawBehind {
                // The outline is cast to Outline.Generic to get its path, so WobbleShape must
                // produce a generic outline or this cast throws.
                val path = (shape.createOutline(size, layoutDirection, this) as Outline.Generic).path
                drawPath(
                    path = path,
                    color = p.ink3,
                    style = Stroke(
                        width = 1.2.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                            0f,
                        ),
                    ),
                )
            }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each chip is selected by comparing against the current mode and clickable only while the
        // card's selected flag is true; a click reports that chip's fixed mode.
        DiaperModeChip(
            label = stringResource(R.string.action_all),
            selected = mode == DiaperFilterMode.ALL,
            enabled = selected,
            testTag = "screen_home_filter_diaper_all",
            slot = 0,
            onClick = { onModeChange(DiaperFilterMode.ALL) },
        )
        DiaperModeChip(
            label = stringResource(R.string.diaper_poop),
            selected = mode == DiaperFilterMode.POOP,
            enabled = selected,
            testTag = "screen_home_filter_diaper_poop",
            slot = 1,
            iconKind = IllustrationKind.Poop,
            onClick = { onModeChange(DiaperFilterMode.POOP) },
        )
        DiaperModeChip(
            label = stringResource(R.string.diaper_pee),
            selected = mode == DiaperFilterMode.PEE,
            enabled = selected,
            testTag = "screen_home_filter_diaper_pee",
            slot = 2,
            iconKind = IllustrationKind.Drop,
            onClick = { onModeChange(DiaperFilterMode.PEE) },
        )
        // The hint takes the width left after the chips with weight(1f) and aligns to the end,
        // wrapping to at most two lines.
        Text(
            text = stringResource(R.string.home_filter_diaper_mixed_hint),
            color = p.ink3,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            textAlign = TextAlign.End,
            maxLines = 2,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One radio-style option; slot picks the wobble seed and iconKind the optional leading
 * illustration.
 */
@Composable
private fun DiaperModeChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    testTag: String,
    slot: Int,
    onClick: () -> Unit,
    iconKind: IllustrationKind? = null,
) {
    val p = LocalAppPalette.current
    // Seeds 220 + slot give slots 0, 1 and 2 the seeds 220, 221 and 222, so neighbouring chips get
    // distinct outlines; keying remember on slot rebuilds the shape if the slot changes.
    val shape = remember(slot) { WobbleShape(cornerRadius = 13.dp, seed = 220 + slot) }
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .semantics {
                // Marked as a radio button carrying the selected state so accessibility services
                // read the three chips as a single-choice group.
                role = Role.RadioButton
                this.selected = selected
            }
            .appClickable(
                enabled = enabled,
                pressScale = 0.94f,
                onClick = onClick,
            )
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .drawBehind {
                    val path = (shape.createOutline(size, layoutDirection, this) as Outline.Generic).path
                    // Selected chips get a soft fill under a solid coral stroke; unselected ones
                    // get no fill and a dashed ink3 stroke.
                    if (selected) {
                        drawPath(path = path, color = p.accentSoft)
                    }
                    drawPath(
                        path = path,
                        color = if (selected) p.coral else p.ink3,
                        style = Stroke(
                            width = 1.3.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = if (selected) {
                                null
                            } else {
                                PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)
                            },
                        ),
                    )
                }
                .padding(horizontal = 11.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The "all" chip passes no iconKind and shows only its label.
            if (iconKind != null) {
                // The drop icon is filled with the diaper illustration fill built from the night
                // colour; other kinds use the default fill.
                if (iconKind == IllustrationKind.Drop) {
                    Illustration(
                        kind = iconKind,
                        size = 18.dp,
                        fillColor = illustrationFill(IllustrationKind.Diaper, p.night),
                    )
                } else {
                    Illustration(
                        kind = iconKind,
                        size = 18.dp,
                    )
                }
            }
            // FitText sizes the label between 14sp and 11sp; selected labels also switch colour
            // and weight.
            FitText(
                text = label,
                color = if (selected) p.chipSelectedText else p.ink2,
                fontSize = 14.sp,
                minFontSize = 11.sp,
                lineHeight = 18.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

/**
 * Returns display names with built-ins first, in FILTER_TYPE_ORDER rather than tap order, then
 * custom types in customTypes order. Keys missing from FILTER_TYPE_ORDER and ids matching no
 * custom type yield no name; e.g. a selected custom id with no matching entry in customTypes
 * contributes nothing.
 */
fun filterSelectionNames(
    types: Set<String>,
    customTypeIds: Set<String>,
    customTypes: List<CustomRecordTypeEntity>,
    builtinTitle: (String) -> String,
): List<String> {
    // builtinTitle is called only for keys that are both in FILTER_TYPE_ORDER and selected.
    val builtinNames = FILTER_TYPE_ORDER.filter { types.contains(it) }.map(builtinTitle)
    val customNames = customTypes.filter { customTypeIds.contains(it.id.toString()) }.map { it.name }
    return builtinNames + customNames
}

/** 筛选网格中的单个贴纸：选中时显示为 Live 状态。 */
@Composable
private fun FilterSticker(
    label: String,
    index: Int,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (Boolean) -> Unit,
) {
    // Selected stickers render in the Live state, and the same flag is set in semantics so the
    // tile reports its selection state to accessibility services.
    StickerTile(
        state = if (selected) StickerState.Live else StickerState.Normal,
        seed = index,
        title = label,
        onClick = onClick,
        testTag = testTag,
        modifier = modifier.semantics { this.selected = selected },
        icon = content,
    )
}
