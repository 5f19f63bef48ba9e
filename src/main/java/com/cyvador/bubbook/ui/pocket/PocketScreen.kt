/*
 * Builds the Pocket tab. pocketUi folds the baby, checklist, milk lots, supplies, traces, vaccine
 * plans and food marks into one PocketUi of short summary lines. PocketScreen reads that state
 * from the view model's uiState and draws one tappable row per section, handing navigation back to
 * the caller's callbacks. With no baby, pocketUi returns a default PocketUi and the screen shows
 * only the header and a hint. Every summary is resolved through UiCopy ahead of time except the
 * inventory line, which inventoryLine builds during composition from the raw milkBags and
 * diaperDays.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.availableBagCount
import com.cyvador.bubbook.data.inventory.diaperCoverDays
import com.cyvador.bubbook.data.inventory.diaperPiecesInWindow
import com.cyvador.bubbook.data.inventory.last7DayBounds
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.mealFoods
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.buildVaccineSummary
import com.cyvador.bubbook.ui.checklist.ChecklistPresentation
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.FieldChevron
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.RecordMarkKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.wobbleUnderline
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.firstPhrase
import com.cyvador.bubbook.ui.theme.LocalAppPalette

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/** 预设包 key → 显示名。 */
fun presetNames(copy: UiCopy): Map<String, String> =
    mapOf(
        "outing" to copy(R.string.pack_outing),
        "hospital" to copy(R.string.pack_hospital),
        "overnight" to copy(R.string.pack_overnight),
    )

/** 由各数据源拼出口袋页状态；无宝宝时返回空状态。 */
fun pocketUi(
    baby: BabyEntity?,
    checklist: List<ChecklistItemEntity>,
    lots: List<MilkInventoryLotEntity>,
    supplies: List<HouseholdSupplyItemEntity>,
    traces: List<TraceEntity>,
    vaccines: List<VaccinePlanEntity>,
    foodMarks: List<FoodMarkEntity>,
    copy: UiCopy,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): PocketUi {
    // Returning early skips all the summary work, so every field keeps PocketUi's defaults, and
    // the screen keys off the null baby.
    if (baby == null) return PocketUi()
    val rows = ChecklistPresentation.rowsOf(checklist, nowMillis, zone, copy)
    // The seven-day window bounds the diaper usage count, and diaperCoverDays turns stock and that
    // usage into a number of days.
    val (from, to) = last7DayBounds(nowMillis, zone)
    // Only supplies whose usedIn is exactly "diaper" count toward stock, and their remainingQty
    // values are summed; no matching supply gives 0.
    val diaperStock = supplies.filter { it.usedIn == "diaper" }.sumOf { it.remainingQty }
    val diaperDays = diaperCoverDays(diaperStock, diaperPiecesInWindow(traces, from, to))
    // Today is the local date in the given zone, so vaccine days-left follow the user's calendar
    // day rather than UTC.
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val vaccine = buildVaccineSummary(vaccines, copy, today)
    val checklistSub = PocketLines.checklist(rows, copy)
    val milkBags = availableBagCount(lots)
    // The vaccine line is null when the summary has no next name; otherwise the checkNotNull calls
    // require the days, dose and date fields and throw IllegalStateException if any is missing.
    val vaccineSub =
        vaccine.nextName?.let { name ->
            val daysLeft = checkNotNull(vaccine.nextDaysLeft)
            val dose = checkNotNull(vaccine.nextDoseText)
            // A negative daysLeft means overdue and is shown as a positive count, so -3 renders as
            // 3 days overdue; 0 or more shows the next date instead.
            if (daysLeft < 0) {
                copy(R.string.pocket_vaccine_overdue, name, dose, -daysLeft)
            } else {
                copy(R.string.pocket_vaccine_next, name, dose, checkNotNull(vaccine.nextDateText))
            }
        }
    // milkBags and diaperDays are stored as raw numbers rather than text, because inventoryLine
    // formats them later on the screen.
    return PocketUi(
        baby = baby,
        checklistSub = checklistSub,
        milkBags = milkBags,
        diaperDays = diaperDays,
        vaccineSub = vaccineSub,
        foodSub = foodLine(traces, foodMarks, copy),
        firstSub = firstLine(traces, copy),
        diarySub = diaryLine(baby.id, traces, copy),
    )
}

/** 最近一条「第一次」的短句；没有则为 null。 */
private fun firstLine(
    traces: List<TraceEntity>,
    copy: UiCopy,
): String? {
    // Only "first" traces are decoded; the cast to FirstRecordData throws if the codec returns
    // another type. maxByOrNull keeps the entry with the largest time, and an empty list makes the
    // function return null.
    val latest =
        traces
            .filter { it.type == "first" }
            .map { RecordDataCodec.decode(it.type, it.recordData) as FirstRecordData }
            .maxByOrNull { it.time } ?: return null
    return firstPhrase(latest.event, copy)
}

/**
 * The day count is the number of entries DiaryRules.byDay produces for this baby. Zero gives the
 * empty-diary text; for example, 5 days gives pocket_diary_count with 5.
 */
private fun diaryLine(
    babyId: UUID,
    traces: List<TraceEntity>,
    copy: UiCopy,
): String {
    val days = DiaryRules.byDay(babyId, traces).size
    return if (days == 0) copy(R.string.pocket_diary_empty) else copy(R.string.pocket_diary_count, days)
}

/** 吃过的食物种数；有过敏/反应标记时一并给出。 */
private fun foodLine(
    traces: List<TraceEntity>,
    marks: List<FoodMarkEntity>,
    copy: UiCopy,
): String? {
    // Foods from every meal are flattened and then put into a set, so repeats count once. Meals
    // {rice, egg} and {egg} give 2 foods tried.
    val tried =
        traces
            .filter { it.type == "food" }
            .flatMap { (RecordDataCodec.decode(it.type, it.recordData) as FoodRecordData).mealFoods() }
            .toSet()
            .size
    // Any mark whose level is not the literal "none" counts as a reaction.
    val reacted = marks.count { it.level != "none" }
    // The reaction line wins whenever reacted is above 0, even if tried is 0. With neither, the
    // row gets no summary.
    return when {
        reacted > 0 -> copy(R.string.food_pocket_line_reacted, tried, reacted)
        tried > 0 -> copy(R.string.food_pocket_line, tried)
        else -> null
    }
}

/**
 * 「口袋」Tab：清单 / 打包 / 屯货 / 疫苗 / 食物 / 第一次 / 日记 各一行入口。
 * 无宝宝时只显示提示文案，不列入口。
 */
@Composable
fun PocketScreen(
    onCreateBaby: () -> Unit = {},
    onOpenChecklist: () -> Unit,
    onOpenPacks: () -> Unit,
    onOpenInventory: () -> Unit,
    onOpenVaccine: () -> Unit,
    onOpenFoods: () -> Unit,
    onOpenFirsts: () -> Unit,
    onOpenDiaries: () -> Unit,
    viewModel: PocketViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // rows recompose only while the screen is visible.
    val s by viewModel.uiState.collectAsStateWithLifecycle()
    val c = LocalAppPalette.current

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(c.bg)
                .testTag("screen_pocket"),
    ) {
        // The header is drawn in both branches because it holds the create-baby entry when no baby
        // exists.
        PocketHeader(baby = s.baby, onCreateBaby = onCreateBaby)

        if (s.baby == null) {
            Text(
                text = stringResource(R.string.pocket_no_baby),
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
                color = c.ink2,
                fontSize = 15.sp,
            )
        } else {
            // Row order here fixes the on-screen order, and each testTag is a stable handle for UI
            // tests.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 22.dp, vertical = 4.dp),
            ) {
                item {
                    PocketRow(
                        title = stringResource(R.string.checklist_title),
                        sub = s.checklistSub,
                        tag = "action_pocket_checklist",
                        onClick = onOpenChecklist,
                        illustration = IllustrationKind.Checklist,
                    )
                }
                // The packs row never shows a summary line.
                item {
                    PocketRow(
                        title = stringResource(R.string.pocket_bring),
                        sub = null,
                        tag = "action_pocket_packs",
                        onClick = onOpenPacks,
                        illustration = IllustrationKind.Stroller,
                    )
                }
                // inventoryLine uses stringResource, so it must be called here inside composition
                // rather than in pocketUi.
                item {
                    PocketRow(
                        title = stringResource(R.string.inventory_title),
                        sub = inventoryLine(s.milkBags, s.diaperDays),
                        tag = "action_pocket_inventory",
                        onClick = onOpenInventory,
                        illustration = IllustrationKind.Box,
                    )
                }
                item {
                    PocketRow(
                        title = stringResource(R.string.vaccine_plan_title),
                        sub = s.vaccineSub,
                        tag = "action_pocket_vaccine",
                        onClick = onOpenVaccine,
                        illustration = IllustrationKind.Vaccine,
                    )
                }
                item {
                    PocketRow(
                        title = stringResource(R.string.food_library_title),
                        sub = s.foodSub,
                        tag = "action_pocket_foods",
                        onClick = onOpenFoods,
                        illustration = IllustrationKind.Food,
                    )
                }
                // The firsts and diary rows pass a record mark instead of an illustration, which
                // satisfies PocketRow's one-or-the-other check.
                item {
                    PocketRow(
                        title = stringResource(R.string.pocket_firsts),
                        sub = s.firstSub,
                        tag = "action_pocket_firsts",
                        onClick = onOpenFirsts,
                        recordMark = RecordMarkKind.First,
                    )
                }
                item {
                    PocketRow(
                        title = stringResource(R.string.pocket_diary),
                        sub = s.diarySub,
                        tag = "action_pocket_diaries",
                        onClick = onOpenDiaries,
                        recordMark = RecordMarkKind.Diary,
                    )
                }
            }
        }
    }
}

/** 口袋抬头：「口袋」大题 + 副标题（有宝宝带昵称，无宝宝为可点的创建引导）+ 右侧插画。 */
@Composable
fun PocketHeader(
    baby: BabyEntity?,
    onCreateBaby: () -> Unit,
) {
    val c = LocalAppPalette.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 10.dp, end = 22.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, keeping the 46 dp illustration
        // at the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.shell_pocket),
                color = c.ink,
                fontSize = 25.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Text(
                text =
                    if (baby == null) {
                        stringResource(R.string.home_no_baby_hint)
                    } else {
                        stringResource(R.string.pocket_sub, baby.nickName)
                    },
                modifier =
                    if (baby == null) {
                        // Only the no-baby subtitle is underlined and clickable. With a baby, the
                        // plain Modifier leaves the subtitle inert and untagged.
                        Modifier
                            .wobbleUnderline(c.coral, 148.dp, 9, 1.dp, 1.2f.dp)
                            .appClickable(onClick = onCreateBaby)
                            .testTag("action_pocket_create_baby")
                    } else {
                        Modifier
                    },
                color = c.ink2,
                fontSize = 13.5.sp,
                maxLines = 1,
            )
        }
        Illustration(kind = IllustrationKind.Box, size = 46.dp)
    }
}

/** 一册：插画或纸面记号 · 标题 · 一行摘要。插画与记号须二选一。 */
@Composable
private fun PocketRow(
    title: String,
    sub: String?,
    tag: String,
    onClick: () -> Unit,
    illustration: IllustrationKind? = null,
    recordMark: RecordMarkKind? = null,
) {
    // Exactly one of illustration and recordMark must be non-null. Passing both or neither throws
    // IllegalStateException during composition.
    check((illustration == null) != (recordMark == null)) { "口袋行要有插画或记号" }
    PaperRow(
        title = title,
        subtitle = sub,
        testTag = tag,
        onClick = onClick,
        leading = {
            if (recordMark != null) {
                RecordMark(kind = recordMark, size = 28.dp)
            } else {
                // illustration cannot be null here, because the check above rules out both values
                // being null at once.
                Illustration(kind = illustration!!, size = 28.dp)
            }
        },
        trailing = { FieldChevron() },
    )
}

/** 屯货副标题：「奶 N 袋 · 纸尿裤可用几天」；两者都没有时为 null。 */
@Composable
private fun inventoryLine(
    milkBags: Int,
    diaperDays: Int?,
): String? {
    // A milkBags value of 0 or below drops the milk part instead of showing "0 bags".
    val milk = if (milkBags > 0) stringResource(R.string.pocket_milk_bags, milkBags) else null
    // A null diaperDays drops the diaper part, but 0 days is still shown.
    val diaper = diaperDays?.let { stringResource(R.string.pocket_diaper_days, it) }
    // For example, 3 bags and 5 days join as milk · diaper. With only one part, it appears alone.
    // With neither part, the joined string is empty and becomes null, so the row shows no summary.
    return listOfNotNull(milk, diaper).joinToString(" · ").ifEmpty { null }
}
