/*
 * Shows the China vaccine-plan sheet, where the user picks a combination scheme (free, tetra or
 * penta) and switches optional self-paid series on or off, with an estimated self-paid budget.
 * VaccineBundleSheet and VaccineBundleSheetContent wrap the same private body, one in a
 * dismissible sheet and one in a bare panel. The body builds a CnBundleState from the entries with
 * inspectCnBundle. It keeps a local combo choice and a map that holds only the series the user has
 * toggled, and re-estimates the budget from both. On apply it passes a null combo when the choice
 * is unchanged, plus the touched toggles only, so untouched series are left to their stored state.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.vaccine.CnBundleState
import com.cyvador.bubbook.data.vaccine.CnComboMode
import com.cyvador.bubbook.data.vaccine.CnOptionalSeries
import com.cyvador.bubbook.data.vaccine.CnSeriesCounts
import com.cyvador.bubbook.data.vaccine.VaccineFunding
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.estimateCnSelfPaidBudget
import com.cyvador.bubbook.data.vaccine.inspectCnBundle
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.FieldChevron
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.SketchSheetPanel
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import java.util.Locale
import kotlin.ranges.IntRange

/**
 * Small pill that marks a dose as free (sage tone) or self-paid (mustard tone). Any funding other
 * than FREE gets the self-paid label and colours.
 */
@Composable
fun VaccineFundingBadge(
    funding: VaccineFunding,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val isFree = funding == VaccineFunding.FREE
    val tone = if (isFree) palette.sage else palette.mustard
    // The fill is slightly stronger for self-paid (0.20 alpha) than for free (0.18) so the mustard
    // tint reads as clearly as the sage one.
    val bg = if (isFree) tone.copy(alpha = 0.18f) else tone.copy(alpha = 0.20f)
    // The border is more opaque in day mode (0.68) than at night (0.52), because a light
    // background needs more contrast.
    val border = tone.copy(alpha = if (palette.night) 0.52f else 0.68f)
    // In day mode the text colour is blended 42% toward ink to keep it legible on the light fill.
    // At night the raw tone is used.
    val color = if (palette.night) tone else lerp(tone, palette.ink, 0.42f)
    val shape = RoundedCornerShape(4.dp)
    Text(
        text = stringResource(
            if (isFree) R.string.vaccine_funding_free
            else R.string.vaccine_funding_self_paid,
        ),
        modifier = modifier
            .background(bg, shape)
            .border(BorderStroke(1.dp, border), shape)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 12.sp,
        maxLines = 1,
    )
}

/** 中国联合疫苗组合 + 可选自费疫苗弹窗。 */
@Composable
fun VaccineBundleSheet(
    visible: Boolean,
    entries: List<VaccinePlanEntity>,
    /** 为 true 时底部显示切换方案的入口。 */
    canSwitchPlan: Boolean,
    onDismiss: () -> Unit,
    onApply: (CnComboMode?, Map<CnOptionalSeries, Boolean>) -> Unit,
    onSwitchToUs: () -> Unit,
) {
    // Uses the same test tag as VaccineBundleSheetContent, so UI tests find the panel whichever
    // wrapper hosts it.
    SketchSheet(visible = visible, onDismissRequest = onDismiss, testTag = "sheet_vaccine_bundle", title = null) {
        VaccineBundleSheetBody(
            entries = entries,
            canSwitchPlan = canSwitchPlan,
            onDismiss = onDismiss,
            onApply = onApply,
            onSwitchToUs = onSwitchToUs,
        )
    }
}

/** 无外层弹窗的疫苗组合面板。 */
@Composable
fun VaccineBundleSheetContent(
    entries: List<VaccinePlanEntity>,
    canSwitchPlan: Boolean,
    onDismiss: () -> Unit,
    onApply: (CnComboMode?, Map<CnOptionalSeries, Boolean>) -> Unit,
    onSwitchToUs: () -> Unit,
) {
    // Same body without sheet behaviour. Any dismissal is left to the host through onDismiss.
    SketchSheetPanel(title = null, modifier = Modifier.testTag("sheet_vaccine_bundle")) {
        VaccineBundleSheetBody(
            entries = entries,
            canSwitchPlan = canSwitchPlan,
            onDismiss = onDismiss,
            onApply = onApply,
            onSwitchToUs = onSwitchToUs,
        )
    }
}

/**
 * Holds all the editing state for the sheet and turns it into the onApply arguments: a combo (null
 * means keep the current one) and a map of the series the user flipped.
 */
@Composable
private fun VaccineBundleSheetBody(
    entries: List<VaccinePlanEntity>,
    canSwitchPlan: Boolean,
    onDismiss: () -> Unit,
    onApply: (CnComboMode?, Map<CnOptionalSeries, Boolean>) -> Unit,
    onSwitchToUs: () -> Unit,
) {
    val palette = LocalAppPalette.current

    // Keyed on entries, so the bundle is inspected again only when a different entries list
    // arrives.
    val state = remember(entries) { inspectCnBundle(entries) }
    // combo 以 state 为初值；未改动时 selectedCombo 为 null，表示保留现状。
    var combo by remember(state) { mutableStateOf(state.combo) }
    // Keyed on state, so toggles are cleared whenever the entries change. A missing key means the
    // user has not touched that series, and its stored state applies.
    val toggles = remember(state) { mutableStateMapOf<CnOptionalSeries, Boolean>() }
    // Picking the original combo again clears the change. For example, state.combo TETRA, then tap
    // PENTA, gives selectedCombo PENTA; tapping TETRA again gives null.
    val comboChanged = combo != state.combo
    val selectedCombo = if (comboChanged) combo else null

    // toggles.toMap() is a snapshot used as a remember key, so any toggle change yields a new key
    // and a fresh estimate. Reading the map here also makes this scope recompose when it changes.
    val budget = remember(entries, selectedCombo, toggles.toMap()) {
        estimateCnSelfPaidBudget(entries, selectedCombo, toggles.toMap())
    }

    // 覆盖 HiB 的联合疫苗名称；免费方案时为 null。
    val coveringCombo: String? = when (combo) {
        CnComboMode.PENTA -> stringResource(R.string.vaccine_penta)
        CnComboMode.TETRA -> stringResource(R.string.vaccine_tetra)
        CnComboMode.FREE -> null
    }
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // Caps the scrolling middle section at 62% of screen height. For example, an 800dp screen
    // gives 496dp. The title bar and budget row stay outside the scroll area and always visible.
    val bundleMaxHeight = (configuration.screenHeightDp * 0.62f).dp

    Column(modifier = Modifier.fillMaxWidth()) {
        // 顶栏：标题 + 关闭
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.vaccine_bundle_title),
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
            )
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .appClickable(onClick = onDismiss)
                    .testTag("action_bundle_close"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = LucideIcons.X,
                    contentDescription = stringResource(R.string.action_close),
                    modifier = Modifier.size(18.dp),
                    tint = palette.ink2,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(palette.line),
        )

        // The scrollable region holds the banner, the combo cards, the optional rows and the
        // optional plan-switch row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = bundleMaxHeight)
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp, bottom = 10.dp),
        ) {
            // 已完成部分剂次且更换了组合时显示提示。
            if (state.hasMidCourseCompleted && comboChanged) {
                Text(
                    text = stringResource(R.string.vaccine_bundle_mid_banner),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.mustard.copy(alpha = if (palette.night) 0.20f else 0.18f))
                        .border(1.dp, palette.mustard.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = palette.ink,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }

            // ── 组合方案 ──────────────────────
            SectionHeader(
                head = stringResource(R.string.vaccine_bundle_combo_head),
                sub = stringResource(R.string.vaccine_bundle_combo_sub),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The three cards behave like radio buttons: each click sets combo, and each card is
            // selected only when combo equals its own mode.
            ComboPlanCard(
                name = stringResource(R.string.vaccine_bundle_free_name),
                price = stringResource(R.string.vaccine_bundle_free_price),
                isFree = true,
                desc = stringResource(R.string.vaccine_bundle_free_desc),
                selected = combo == CnComboMode.FREE,
                note = null,
                tag = "bundle_combo_free",
                onClick = { combo = CnComboMode.FREE },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The "adjusted" note appears only when TETRA is both the stored and the current
            // choice and its counts are partial. Once the user switches away and back,
            // comboChanged is false again, so the note returns.
            ComboPlanCard(
                name = stringResource(R.string.vaccine_bundle_tetra_name),
                price = stringResource(R.string.vaccine_bundle_tetra_price),
                isFree = false,
                desc = stringResource(R.string.vaccine_bundle_tetra_desc),
                selected = combo == CnComboMode.TETRA,
                note = adjustedTextOrNull(combo == CnComboMode.TETRA && !comboChanged, state.tetraCounts),
                tag = "bundle_combo_tetra",
                onClick = { combo = CnComboMode.TETRA },
            )
            Spacer(modifier = Modifier.height(8.dp))
            ComboPlanCard(
                name = stringResource(R.string.vaccine_bundle_penta_name),
                price = stringResource(R.string.vaccine_bundle_penta_price),
                isFree = false,
                desc = stringResource(R.string.vaccine_bundle_penta_desc),
                selected = combo == CnComboMode.PENTA,
                note = adjustedTextOrNull(combo == CnComboMode.PENTA && !comboChanged, state.pentaCounts),
                tag = "bundle_combo_penta",
                onClick = { combo = CnComboMode.PENTA },
            )

            Spacer(modifier = Modifier.height(14.dp))

            // ── 可选自费疫苗 (Hib / PCV13 / 轮状 / EV71 / 水痘 / 流感) ──
            SectionHeader(
                head = stringResource(R.string.vaccine_bundle_opt_head),
                sub = stringResource(R.string.vaccine_bundle_opt_sub),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // HIB is locked while a tetra or penta combo is chosen, because coveringCombo is then
            // non-null. The row then shows off and names the covering combo instead of its
            // description.
            OptionalVaccineRow(
                series = CnOptionalSeries.HIB,
                title = stringResource(R.string.vaccine_hib),
                desc = stringResource(R.string.vaccine_bundle_opt_hib_desc),
                coveredByCombo = coveringCombo,
                state = state,
                toggles = toggles,
                editable = coveringCombo == null,
            )
            // The remaining optional series are always editable and never shown as covered by a
            // combo.
            OptionalVaccineRow(
                series = CnOptionalSeries.PCV13,
                title = stringResource(R.string.vaccine_pcv13),
                desc = stringResource(R.string.vaccine_bundle_opt_pcv13_desc),
                coveredByCombo = null, state = state, toggles = toggles, editable = true,
            )
            OptionalVaccineRow(
                series = CnOptionalSeries.ROTA,
                title = stringResource(R.string.vaccine_rota),
                desc = stringResource(R.string.vaccine_bundle_opt_rota_desc),
                coveredByCombo = null, state = state, toggles = toggles, editable = true,
            )
            OptionalVaccineRow(
                series = CnOptionalSeries.EV71,
                title = stringResource(R.string.vaccine_ev71),
                desc = stringResource(R.string.vaccine_bundle_opt_ev71_desc),
                coveredByCombo = null, state = state, toggles = toggles, editable = true,
            )
            OptionalVaccineRow(
                series = CnOptionalSeries.VARICELLA,
                title = stringResource(R.string.vaccine_varicella),
                desc = stringResource(R.string.vaccine_bundle_opt_varicella_desc),
                coveredByCombo = null, state = state, toggles = toggles, editable = true,
            )
            OptionalVaccineRow(
                series = CnOptionalSeries.FLU,
                title = stringResource(R.string.vaccine_flu_short),
                desc = stringResource(R.string.vaccine_bundle_opt_flu_desc),
                coveredByCombo = null, state = state, toggles = toggles, editable = true,
            )

            // The entry for switching to the US plan is shown only when the caller allows it. It
            // sits at the end of the scroll area, not in the fixed footer.
            if (canSwitchPlan) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .appClickable(onClick = onSwitchToUs)
                        .padding(top = 14.dp, bottom = 4.dp)
                        .testTag("action_vaccine_switch_plan"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = stringResource(R.string.vaccine_bundle_switch_row),
                        color = palette.ink2,
                        fontSize = 13.sp,
                    )
                    // 右侧显示当前方案名和箭头。
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = stringResource(R.string.vaccine_plan_cn),
                            color = palette.ink2,
                            fontSize = 13.sp,
                        )
                        FieldChevron()
                    }
                }
            }
        }

        // Divider between the scrolling list and the fixed budget footer.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(palette.line))

        // 预计自费预算
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) lets the budget text take the leftover width, so the apply button keeps
            // its natural size on the right.
            Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
                Text(
                    text = stringResource(R.string.vaccine_bundle_budget_label),
                    color = palette.ink2,
                    fontSize = 11.5.sp,
                )
                // Shows either the free label or a min–max range; see formatBudgetText.
                Text(
                    text = formatBudgetText(budget),
                    style = scrapNumStyle(fontSize = 17.sp, color = palette.ink),
                )
                Text(
                    text = stringResource(R.string.vaccine_bundle_budget_note),
                    color = palette.ink3,
                    fontSize = 10.5.sp,
                )
            }

            // Apply sends a copy of toggles taken at click time, so later edits to the state map
            // do not change what was passed. Apply does not call onDismiss itself.
            com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton(
                text = stringResource(R.string.vaccine_bundle_apply),
                onClick = { onApply(selectedCombo, toggles.toMap()) },
                testTag = "action_bundle_apply",
            )
        }
    }
}

/**
 * One row with the section title on the left and a muted hint on the right.
 */
@Composable
private fun SectionHeader(head: String, sub: String) {
    val palette = LocalAppPalette.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = head, color = palette.ink2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        Text(text = sub, color = palette.ink3, fontSize = 11.5.sp)
    }
}

/**
 * A selectable plan card with a radio-style marker, name, price, description and an optional coral
 * note. Clicks go straight to onClick, with no internal state.
 */
@Composable
private fun ComboPlanCard(
    name: String,
    price: String,
    isFree: Boolean,
    desc: String,
    selected: Boolean,
    note: String?,
    tag: String,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // A selected card gets a light mustard fill and a coral stroke. An unselected card uses the
    // plain surface and the line colour.
    val bg = if (selected) palette.mustard.copy(alpha = if (palette.night) 0.18f else 0.16f) else palette.surface
    val stroke = if (selected) palette.coral else palette.line
    // The price is tinted sage for the free plan and mustard for paid plans. In day mode both are
    // darkened 42% toward ink, as in VaccineFundingBadge.
    val priceColor = if (isFree) {
        if (palette.night) palette.sage else lerp(palette.sage, palette.ink, 0.42f)
    } else {
        if (palette.night) palette.mustard else lerp(palette.mustard, palette.ink, 0.42f)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appClickable(onClick = onClick)
            .sketchCard(bg, stroke, 12.dp, 23)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag(tag),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 16dp box with 8dp corners draws a circle. When selected, an 8dp dot with 4dp
                // corners sits inside it.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .border(1.6.dp, if (selected) palette.coral else palette.ink2, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(palette.coral, RoundedCornerShape(4.dp)),
                        )
                    }
                }
                Text(
                    text = name,
                    color = palette.ink,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Text(text = price, color = priceColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        // A start padding of 24dp equals the 16dp marker plus the 8dp gap, so the description
        // lines up under the name.
        Text(
            text = desc,
            modifier = Modifier.padding(start = 24.dp, top = 4.dp),
            color = palette.ink2,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        if (note != null) {
            Text(
                text = note,
                modifier = Modifier.padding(start = 24.dp, top = 3.dp),
                color = palette.coral,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * One optional self-paid series with a switch. Flipping the switch writes into the shared toggles
 * map, which the parent reads for the budget and for onApply.
 */
@Composable
private fun OptionalVaccineRow(
    series: CnOptionalSeries,
    title: String,
    desc: String,
    /** 非 null 时副标题显示为已由该联合疫苗覆盖。 */
    coveredByCombo: String?,
    state: CnBundleState,
    toggles: MutableMap<CnOptionalSeries, Boolean>,
    editable: Boolean,
) {
    val palette = LocalAppPalette.current
    // getValue throws if the series has no entry, so optionalCounts must hold every series
    // rendered here.
    val optionalState = state.optionalCounts.getValue(series)
    // 未改动过时取 state 中的值；不可编辑时恒为关。
    val checked = if (!editable) false else (toggles[series] ?: optionalState.enabled)
    // The "included/total" note shows only while the row is editable, untouched and stored as
    // partial. After the first toggle, the key exists and the note disappears.
    val touchedAdjust = editable && !toggles.containsKey(series) && optionalState.partial
    // A covering combo name replaces the normal description with the "covered by" text.
    val subtitle = if (coveredByCombo != null) {
        stringResource(R.string.vaccine_bundle_covered, coveredByCombo)
    } else desc
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .paperRule(palette.line)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Title and subtitle drop to the faintest ink when the row is locked, to signal that
            // it is disabled.
            Text(
                text = title,
                color = if (editable) palette.ink else palette.ink3,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = if (editable) palette.ink2 else palette.ink3,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            if (touchedAdjust) {
                Text(
                    text = stringResource(
                        R.string.vaccine_bundle_adjusted,
                        optionalState.includedCount,
                        optionalState.totalCount,
                    ),
                    modifier = Modifier.padding(top = 2.dp),
                    color = palette.coral,
                    fontSize = 11.sp,
                )
            }
        }
        // The switch is disabled when the row is not editable, so toggles cannot change through it
        // while a combo covers the series.
        SketchSwitch(
            checked = checked,
            enabled = editable,
            onCheckedChange = { toggles[series] = it },
            testTag = "switch_bundle_${series.name.lowercase(Locale.US)}",
        )
    }
}

/**
 * Composable only because it calls stringResource. It returns the "included of total" text when
 * enabled and the counts are partial, otherwise null.
 */
@Composable
private fun adjustedTextOrNull(enabled: Boolean, counts: CnSeriesCounts): String? {
    if (enabled && counts.partial) {
        return stringResource(
            R.string.vaccine_bundle_adjusted,
            counts.includedCount,
            counts.totalCount,
        )
    }
    return null
}

@Composable
private fun formatBudgetText(budget: IntRange): String {
    // When both ends are zero or below, for example 0..0, the free label is shown instead of a
    // range.
    if (budget.first <= 0 && budget.last <= 0) {
        return stringResource(R.string.vaccine_bundle_budget_free)
    }
    // The CHINA locale groups thousands with commas. For example, 1200..3500 becomes "1,200" and
    // "3,500", which fill the two placeholders of the range string.
    val nf = java.text.NumberFormat.getIntegerInstance(java.util.Locale.CHINA)
    return stringResource(
        R.string.vaccine_bundle_budget_range,
        nf.format(budget.first),
        nf.format(budget.last),
    )
}
