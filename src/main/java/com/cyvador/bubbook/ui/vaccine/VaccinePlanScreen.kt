/*
 * Renders the vaccine plan page for the current baby. VaccinePlanScreen collects the view model's
 * state and works out a starting value for the completed-count animation. It then passes the state
 * and navigation and model callbacks to VaccinePlanBody, which only renders. The body keeps two
 * pieces of local state: a plan switch waiting for confirmation, and whether the China bundle
 * sheet is open. Both the top-bar switch action and the sheet's "us" option go through that
 * pending value, so every plan change passes the confirm dialog first. The list shows, in order:
 * an optional error with retry, the summary and filter, the month-age groups of doses (or an empty
 * note), and the plan name.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.vaccine.ChinaVaccineTemplate
import com.cyvador.bubbook.data.vaccine.CnComboMode
import com.cyvador.bubbook.data.vaccine.CnOptionalSeries
import com.cyvador.bubbook.data.vaccine.VaccineAgeGroup
import com.cyvador.bubbook.data.vaccine.VaccineFilter
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanIds
import com.cyvador.bubbook.data.vaccine.VaccinePlanSummary
import com.cyvador.bubbook.data.vaccine.rowDetailLine
import com.cyvador.bubbook.data.vaccine.rowDoseLine
import com.cyvador.bubbook.data.vaccine.rowStatusLabel
import com.cyvador.bubbook.data.vaccine.vaccineCategoryOf
import com.cyvador.bubbook.data.vaccine.vaccineDisplayName
import com.cyvador.bubbook.data.vaccine.vaccineCategoryLabelRes
import com.cyvador.bubbook.data.vaccine.vaccinePlanNameRes
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.PostIt
import com.cyvador.bubbook.ui.components.sketch.PostNumber
import com.cyvador.bubbook.ui.components.sketch.PostTone
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 疫苗计划页：[PageBar] → 列表（错误提示、概览与筛选、按月龄分组的各针）→ [PaperFootBar]
 * （“加一针疫苗”）。
 */
@Composable
fun VaccinePlanScreen(
    navController: NavHostController,
    model: VaccinePlanViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes made while the page is hidden are seen on return.
    val state by model.uiState.collectAsStateWithLifecycle()

    // 仅当已加载过（seenPlanCount）且完成数较上次屏上显示的值变了才传 rollFrom；首次加载不传。
    val completed = state.summary.completedCount
    // rollFrom is computed from the values stored after the previous frame. For example, if
    // lastShownCompleted is 3, seenPlanCount is true and the new completedCount is 4, rollFrom is
    // "3" and the count rolls from 3 to 4. If the count is unchanged, or nothing has been recorded
    // yet, it is null and no roll happens.
    val rollFrom = if (model.seenPlanCount && model.lastShownCompleted != completed) model.lastShownCompleted.toString() else null
    // SideEffect runs after each successful composition, so the stored value is updated only after
    // this frame has used the old one. It records only when a baby is loaded, so a state without a
    // baby never marks the count as seen.
    SideEffect {
        if (state.baby != null) {
            model.lastShownCompleted = completed
            model.seenPlanCount = true
        }
    }

    // A tapped row navigates to the mark route built from its id; the add button uses the literal
    // "vaccine-add" route.
    VaccinePlanBody(
        ui = state,
        onBack = { navController.popBackStack() },
        onFilter = model::setFilter,
        onEntry = { entry -> navController.navigate(Routes.vaccineMark(entry.id.toString())) },
        onAdd = { navController.navigate("vaccine-add") },
        onSwitchPlan = model::switchPlan,
        onApplyCnBundle = model::applyCnBundle,
        onRetry = model::retry,
        rollFrom = rollFrom,
    )
}

// 纯渲染；onSwitchPlan/onApplyCnBundle/onRetry/rollFrom 有默认值。
@Composable
fun VaccinePlanBody(
    ui: VaccinePlanUiState,
    onBack: () -> Unit,
    onFilter: (VaccineFilter) -> Unit,
    onEntry: (VaccinePlanEntity) -> Unit,
    onAdd: () -> Unit,
    onSwitchPlan: (String) -> Unit = {},
    onApplyCnBundle: (CnComboMode?, Map<CnOptionalSeries, Boolean>) -> Unit = { _, _ -> },
    onRetry: () -> Unit = {},
    rollFrom: String? = null,
) {
    // 换方案需经 AppConfirmDialog 二次确认。
    var pendingSwitch by remember { mutableStateOf<String?>(null) }
    // showBundle is only read by VaccineBundleSheet, which is mounted only for the China plan.
    var showBundle by remember { mutableStateOf(false) }
    val baby = ui.baby
    // isCn is false when no baby is loaded, so no bundle action or sheet appears then.
    val isCn = baby?.vaccinePlan == "cn"

    // The dialog stays up while a target is pending. Confirm clears the target before calling
    // onSwitchPlan; dismiss only clears it, so both paths close the dialog.
    pendingSwitch?.let { target ->
        AppConfirmDialog(
            title = stringResource(R.string.vaccine_plan_switch_title, stringResource(vaccinePlanNameRes(target))),
            message = stringResource(R.string.vaccine_plan_switch_body),
            confirmText = stringResource(R.string.vaccine_plan_switch_confirm),
            onConfirm = { pendingSwitch = null; onSwitchPlan(target) },
            onDismiss = { pendingSwitch = null },
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(LocalAppPalette.current.bg)) {
        // 副标题：宝宝昵称 + 方案名。
        PageBar(
            title = stringResource(R.string.vaccine_plan_title),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
            subtitle = baby?.let { stringResource(R.string.vaccine_page_sub, it.nickName, stringResource(vaccinePlanNameRes(it.vaccinePlan))) },
            // 右上动作：中国方案打开组合面板；其他方案在可切换时换到下一个方案。
            action = if (baby == null) {
                // Without a baby there is no plan to act on, so the bar has no action.
                null
            } else if (isCn) {
                // On the China plan the action always opens the bundle sheet, whatever
                // canSwitchPlan is. Leaving this plan goes through the sheet's onUs instead.
                PageBarAction(stringResource(R.string.vaccine_bundle_entry), { showBundle = true }, true, "action_vaccine_bundle")
            } else if (ui.canSwitchPlan) {
                // Tapping only stores the next plan from otherVaccinePlan as pending. Nothing
                // changes until the dialog is confirmed.
                PageBarAction(
                    stringResource(R.string.vaccine_switch_plan),
                    { pendingSwitch = otherVaccinePlan(baby.vaccinePlan) },
                    true,
                    "action_vaccine_switch_plan",
                )
            } else {
                null
            },
        )

        // In the no-baby state only this message is shown; the list and the add footer are left
        // out.
        if (ui.noBaby) {
            Text(
                text = stringResource(R.string.copy_pick_a_baby_first_then_open_the_vaccine_),
                modifier = Modifier.padding(24.dp),
                color = LocalAppPalette.current.ink2,
            )
        } else {
            // weight(1f) gives the list the remaining height, which keeps PaperFootBar pinned
            // below it.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // The error item sits above the summary, and the rest of the list still renders
                // under it. Retry calls the model's retry.
                ui.error?.let { message ->
                    item(key = "error") {
                        Column(modifier = Modifier.padding(vertical = 8.dp)) {
                            Text(message, color = LocalAppPalette.current.ink2)
                            SketchPrimaryButton(stringResource(R.string.action_retry), onRetry, testTag = "action_vaccine_retry")
                        }
                    }
                }
                // The summary and filter share one item, so they scroll as a single block.
                item(key = "hero") {
                    VaccineHero(ui.baby?.nickName.orEmpty(), ui.summary, rollFrom)
                    FilterChips(ui.filter, onFilter)
                }
                // Groups can be empty just because of the filter, for example DONE before any dose
                // is marked. The same empty note covers that case.
                if (ui.groups.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            stringResource(R.string.copy_no_vaccines_in_this_section_yet),
                            modifier = Modifier.padding(vertical = 24.dp),
                            color = LocalAppPalette.current.ink3,
                        )
                    }
                } else {
                    // 按月龄分组，key 取月龄以保持稳定。
                    items(ui.groups, key = { "age:${it.ageMonths}" }) { group ->
                        VaccineGroupCard(group, onEntry)
                    }
                }
                // A closing line names the plan the list comes from, shown only when a baby is
                // loaded.
                ui.baby?.let {
                    item(key = "source") {
                        Text(
                            stringResource(vaccinePlanNameRes(it.vaccinePlan)),
                            modifier = Modifier.padding(top = 16.dp),
                            fontSize = 12.sp,
                            color = LocalAppPalette.current.ink3,
                        )
                    }
                }
            }
            // 「加一针疫苗」常驻页脚。
            PaperFootBar {
                // The add button stays visible below the list at all times, whatever the filter or
                // error state.
                SketchPrimaryButton(stringResource(R.string.vaccine_add_title), onAdd, testTag = "action_vaccine_add", icon = LucideIcons.Plus)
            }
        }
    }

    // 组合面板只在中国方案下挂载。
    if (isCn) {
        // onApply closes the sheet, then forwards the combo mode and changed optionals. onUs
        // closes it and sets "us" as pending, which brings up the same confirm dialog as the bar
        // action.
        VaccineBundleSheet(
            visible = showBundle,
            entries = ui.entries,
            canSwitchPlan = ui.canSwitchPlan,
            onDismiss = { showBundle = false },
            onApply = { mode, changedOptionals -> showBundle = false; onApplyCnBundle(mode, changedOptionals) },
            onSwitchToUs = { showBundle = false; pendingSwitch = "us" },
        )
    }
}

/** 一个月龄区块：胶带标题 + 其下各针的行。 */
@Composable
private fun VaccineGroupCard(group: VaccineAgeGroup, onEntry: (VaccinePlanEntity) -> Unit) {
    // Each month-age group begins with its label tape. Every dose row forwards its own entry on
    // tap.
    TapeLabel(group.label, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp), tone = TapeTone.Mustard)
    for (entry in group.entries) {
        VaccineRow(entry) { onEntry(entry) }
    }
}

/**
 * 概览：已接种数便签（数字可从 rollFrom 滚动过来）+「下一针」信息。首个参数未使用。
 */
@Composable
private fun VaccineHero(unused: String, summary: VaccinePlanSummary, rollFrom: String? = null) {
    // Chooses the "next" line. If no next dose exists, everything is marked. With no day count, it
    // shows date plus age text. Zero days means today. A negative count is shown as overdue after
    // negation: −5 gives 5 days overdue. A positive count is shown as days left.
    val nextLine = when {
        summary.nextName == null -> stringResource(R.string.copy_every_included_dose_is_marked)
        summary.nextDaysLeft == null -> stringResource(
            R.string.vaccine_next_when,
            summary.nextDateText.orEmpty(),
            summary.nextAgeText.orEmpty(),
        )
        summary.nextDaysLeft == 0 -> stringResource(R.string.vaccine_days_today)
        summary.nextDaysLeft < 0 -> stringResource(
            R.string.vaccine_next_when,
            summary.nextDateText.orEmpty(),
            stringResource(R.string.vaccine_days_overdue, -summary.nextDaysLeft),
        )
        else -> stringResource(
            R.string.vaccine_next_when,
            summary.nextDateText.orEmpty(),
            stringResource(R.string.vaccine_days_left, summary.nextDaysLeft),
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        PostIt(
            tone = PostTone.Green,
            label = stringResource(R.string.vaccine_header_done),
            modifier = Modifier.width(128.dp),
        ) {
            // The note shows completed over included, for example "4" then "/ 12". Only the
            // completed number animates from rollFrom.
            PostNumber("${summary.completedCount}", null, true, rollFrom = rollFrom)
            Text("/ ${summary.includedCount}", modifier = Modifier.alignByBaseline(), fontSize = 16.sp, color = LocalAppPalette.current.ink2)
        }
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(stringResource(R.string.vaccine_next_label), fontSize = 12.sp, color = LocalAppPalette.current.ink3)
            // The name and dose text are joined and trimmed, so a missing dose text leaves no
            // trailing space.
            summary.nextName?.let {
                Text(
                    "$it ${summary.nextDoseText.orEmpty()}".trim(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = LocalAppPalette.current.ink,
                    maxLines = 2,
                )
            }
            Text(nextLine, fontSize = 13.sp, color = LocalAppPalette.current.ink2, lineHeight = 18.sp)
        }
    }
}

/**
 * 过滤条：待接种/已接种/不接种/全部，单选胶带（[TapeTabs]）。
 */
@Composable
private fun FilterChips(filter: VaccineFilter, onFilter: (VaccineFilter) -> Unit) {
    val options = listOf(
        VaccineFilter.PENDING to stringResource(R.string.vaccine_status_pending),
        VaccineFilter.DONE to stringResource(R.string.vaccine_status_done),
        VaccineFilter.EXCLUDED to stringResource(R.string.vaccine_status_excluded),
        VaccineFilter.ALL to stringResource(R.string.action_all),
    )
    // indexOfFirst gives −1 for a filter not among the four options, and the check then throws
    // instead of passing −1 to TapeTabs.
    val selected = options.indexOfFirst { it.first == filter }
        .also { check(it >= 0) { "未知疫苗筛选: $filter" } }
    TapeTabs(
        options = options.map { it.second },
        selectedIndex = selected,
        onSelect = { onFilter(options[it].first) },
        optionTestTag = { "action_vaccine_filter_$it" },
    )
}

/** 在 VaccinePlanIds.ALL 中轮转到当前方案的下一个方案。 */
private fun otherVaccinePlan(current: String): String {
    // Rotates through ALL. With two plans and the current one at index 1, (1 + 1) % 2 = 0 wraps to
    // the first.
    val i = VaccinePlanIds.ALL.indexOf(VaccinePlanIds.require(current))
    check(i >= 0) { "未知疫苗方案: $current" }
    // With fewer than two plans, the modulo would hand back the current plan itself, so that case
    // fails here instead.
    check(VaccinePlanIds.ALL.size >= 2) { "没有可换的疫苗方案" }
    return VaccinePlanIds.ALL[(i + 1) % VaccinePlanIds.ALL.size]
}

/**
 * Renders one dose as a paper row with a badge, an optional detail block and a status stamp;
 * tapping calls onClick.
 */
@Composable
private fun VaccineRow(entry: VaccinePlanEntity, onClick: () -> Unit) {
    val copy = rememberUiCopy()
    // A dose counts as excluded only if it is neither included nor completed. A completed dose
    // outside the plan still shows as completed and is not muted.
    val excluded = !entry.included && !entry.completed
    // 已接种与排除的针用 Sage 印，其余用 Indigo。
    val stampTone = when {
        excluded -> StampTone.Sage
        entry.completed -> StampTone.Sage
        else -> StampTone.Indigo
    }
    // 有细行时剂次移入细行，否则剂次作为副标题。
    val detail = rowDetailLine(entry, copy)
    // The funding lookup uses the template key, and the category lookup uses the whole entry;
    // either can be null.
    val funding = ChinaVaccineTemplate.fundingOf(entry.templateKey)
    val categoryRes = vaccineCategoryLabelRes(vaccineCategoryOf(entry))
    PaperRow(
        title = vaccineDisplayName(entry, copy),
        // 按 id 生成稳定 tag。
        testTag = "row_vaccine_${entry.id}",
        subtitle = if (detail == null) rowDoseLine(entry, copy) else null,
        // 资助徽章优先，其次类别印，都没有则不显示。
        afterTitle = when {
            // The outer braces are the when branch and the inner lambda is the composable badge.
            // Funding takes priority over the category stamp.
            funding != null -> { { VaccineFundingBadge(funding) } }
            categoryRes != null -> { { Stamp(stringResource(categoryRes), tone = StampTone.Mustard) } }
            else -> null
        },
        content = detail?.let {
            {
                // When a detail line exists, the dose line moves here above it instead of
                // appearing as the subtitle.
                Text(rowDoseLine(entry, copy), fontSize = 13.sp, color = LocalAppPalette.current.ink2)
                Text(it, fontSize = 12.sp, color = LocalAppPalette.current.ink3, lineHeight = 16.sp)
            }
        },
        // 行尾状态印。
        trailing = {
            Stamp(rowStatusLabel(entry, copy), tone = stampTone)
        },
        disabled = excluded,
        onClick = onClick,
    )
}
