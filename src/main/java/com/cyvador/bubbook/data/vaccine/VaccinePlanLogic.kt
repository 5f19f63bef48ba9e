/*
 * Derives the vaccine plan screen's text and the rules for switching China combination vaccines
 * from lists of VaccinePlanEntity rows. Filtering, grouping, status lines and the summary all read
 * the included, completed, deleted and templateKey flags of the rows. Rows whose key is known to
 * VaccineTemplates get their names, notes, ranges, categories and prices from the template. The
 * bundle functions work out which slots 1-4 are already covered by completed doses. They then
 * return copies of the rows that need changing, with dirty set and updatedAt moved on by the
 * caller's nextTime, and they never modify the input list.
 */
package com.cyvador.bubbook.data.vaccine

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

/**
 * A completed row that was later excluded matches both DONE and EXCLUDED, so one row can appear
 * under two filters.
 */
fun matchesFilter(entry: VaccinePlanEntity, filter: VaccineFilter): Boolean = when (filter) {
    VaccineFilter.ALL -> true
    VaccineFilter.PENDING -> entry.included && !entry.completed
    VaccineFilter.DONE -> entry.completed
    VaccineFilter.EXCLUDED -> !entry.included
}

fun ageGroupLabel(months: Int, copy: UiCopy): String = ageText(months, copy)

/**
 * 接种日期展示：与 [today] 同年只显示月日，否则带年份。
 */
fun formatVaccineMd(ymd: String, copy: UiCopy, today: LocalDate = LocalDate.now()): String {
    // LocalDate.parse throws DateTimeParseException on a blank or malformed string, so callers
    // must pass a real date. rowDoseLine checks actualDate with isNotBlank for this reason.
    val date = LocalDate.parse(ymd, ChinaVaccineTemplate.DATE_FMT)
    // Only the calendar year is compared. A date eleven months away in the same year still drops
    // its year, and a date next week in the next year keeps it.
    return if (date.year == today.year) {
        copy(R.string.vaccine_md, date.monthValue, date.dayOfMonth)
    } else {
        copy(R.string.vaccine_ymd, date.year, date.monthValue, date.dayOfMonth)
    }
}

/**
 * 接种时刻展示：日期按 [formatVaccineMd] + 「HH:mm」。
 */
fun formatVaccineWhen(at: LocalDateTime, copy: UiCopy, today: LocalDate = LocalDate.now()): String =
    "${formatVaccineMd(at.toLocalDate().format(ChinaVaccineTemplate.DATE_FMT), copy, today)} " +
        String.format(Locale.US, "%02d:%02d", at.hour, at.minute)

fun buildVaccineSummary(
    entries: List<VaccinePlanEntity>,
    copy: UiCopy,
    today: LocalDate = LocalDate.now(),
): VaccinePlanSummary {
    // Excluded rows are dropped before counting, so a completed row that is not included adds to
    // neither doneCount nor includedCount.
    val included = entries.filter { it.included }
    val doneCount = included.count { it.completed }
    // The next dose is the pending included row with the smallest recommendedDate string, with
    // ties broken by doseNumber. When nothing is pending, every next* field is null.
    val next = included.filterNot { it.completed }
        .minWithOrNull(compareBy<VaccinePlanEntity> { it.recommendedDate }.thenBy { it.doseNumber })
    return VaccinePlanSummary(
        completedCount = doneCount,
        includedCount = included.size,
        nextName = next?.let { vaccineDisplayName(it, copy) },
        nextDoseText = next?.let { copy(R.string.vaccine_dose_n, it.doseNumber, it.totalDoses) },
        nextDateText = next?.let { formatVaccineMd(it.recommendedDate, copy, today) },
        nextAgeText = next?.let { ageGroupLabel(it.recommendedAgeMonths, copy) },
        nextDaysLeft = next?.let {
            // The value is negative when the dose is overdue. A recommendation three days before
            // today gives -3, and one for today gives 0.
            ChronoUnit.DAYS.between(today, LocalDate.parse(it.recommendedDate, ChinaVaccineTemplate.DATE_FMT)).toInt()
        },
    )
}

/**
 * Groups only exist for months that have at least one matching row. toSortedMap orders them by
 * ascending month. Inside a group, rows sort by date string, then dose number, then stored name.
 */
fun groupVaccineEntries(
    entries: List<VaccinePlanEntity>,
    filter: VaccineFilter,
    copy: UiCopy,
): List<VaccineAgeGroup> =
    entries.asSequence()
        .filter { matchesFilter(it, filter) }
        .groupBy { it.recommendedAgeMonths }
        .toSortedMap()
        .map { (months, rows) ->
            VaccineAgeGroup(
                ageMonths = months,
                label = ageGroupLabel(months, copy),
                entries = rows.sortedWith(compareBy({ it.recommendedDate }, { it.doseNumber }, { it.vaccineName })),
            )
        }

/**
 * Completed is checked first, so a completed row shows as done even when it is no longer included.
 */
fun rowStatusLabel(entry: VaccinePlanEntity, copy: UiCopy): String = when {
    entry.completed -> copy(R.string.vaccine_status_done)
    !entry.included -> copy(R.string.vaccine_status_excluded)
    else -> copy(R.string.vaccine_status_pending)
}

fun rowDoseLine(entry: VaccinePlanEntity, copy: UiCopy): String {
    val dose = copy(R.string.vaccine_dose, entry.doseNumber, entry.totalDoses)
    // A completed row with a blank actualDate falls through to the plain done label and shows no
    // date.
    if (entry.completed && entry.actualDate.isNotBlank()) {
        return "$dose · ${copy(R.string.vaccine_given, formatVaccineMd(entry.actualDate, copy))}"
    }
    val detail = when {
        entry.completed -> copy(R.string.vaccine_status_done)
        !entry.included -> copy(R.string.vaccine_status_excluded)
        else -> copy(R.string.vaccine_suggest, formatVaccineMd(entry.recommendedDate, copy))
    }
    return "$dose · $detail"
}

/** 接种名称展示：已知模板项取模板的本地化名称，否则用记录里的名称。 */
fun vaccineDisplayName(entry: VaccinePlanEntity, copy: UiCopy): String =
    VaccineTemplates.doseOrNull(entry.templateKey)?.nameRes?.let { copy(it) } ?: entry.vaccineName

/**
 * Rows whose key is not in VaccineTemplates count as ROUTINE.
 */
fun vaccineCategoryOf(entry: VaccinePlanEntity): VaccineCategory =
    VaccineTemplates.doseOrNull(entry.templateKey)?.category ?: VaccineCategory.ROUTINE

/**
 * Whole years are used only from 24 months on. 12 shows as 12 months, 36 as 3 years, 30 as 30
 * months, and any value of 0 or less shows as the born label.
 */
fun ageText(months: Int, copy: UiCopy): String = when {
    months <= 0 -> copy(R.string.vaccine_born)
    months >= 24 && months % 12 == 0 -> copy(R.string.vaccine_age_years, months / 12)
    else -> copy(R.string.vaccine_age_months, months)
}

/** 补充说明行：建议区间 + 释义。无内容返回 null。 */
fun rowDetailLine(entry: VaccinePlanEntity, copy: UiCopy): String? {
    // Rows with no template, such as custom entries, never get a detail line.
    val dose = VaccineTemplates.doseOrNull(entry.templateKey) ?: return null
    val parts = buildList {
        dose.rangeEndMonths?.let { end ->
            check(end > dose.recommendedAgeMonths) { "建议区间终点不晚于起点: ${dose.templateKey}" }
            add(
                copy(
                    R.string.vaccine_range,
                    ageText(dose.recommendedAgeMonths, copy),
                    ageText(end, copy),
                ),
            )
        }
        dose.noteRes?.let { add(copy(it)) }
    }
    // With neither a range nor a note the list is empty and null is returned. With both, they are
    // joined as "range · note".
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/**
 * Deleted rows are skipped. The counts go to CnSeriesCounts by position, in the order included
 * count, total rows, completed count.
 */
private fun List<VaccinePlanEntity>.seriesCounts(prefix: String): CnSeriesCounts {
    val rows = filter { !it.deleted && it.templateKey.startsWith(prefix) }
    return CnSeriesCounts(rows.count { it.included }, rows.size, rows.count { it.completed })
}

/**
 * 按已完成的接种推出槽位 1-4 中已覆盖的 (百白破, 脊灰, Hib) 集合；联合苗同时覆盖其包含的成分。
 */
private fun slotDoneSets(entries: List<VaccinePlanEntity>): Triple<Set<Int>, Set<Int>, Set<Int>> {
    val done = entries.asSequence().filterNot { it.deleted }.filter { it.completed }
        .map { it.templateKey }.toSet()
    // A DTaP slot m counts as done if the DTaP, tetra or penta dose of that same slot is
    // completed. IPV is covered only by IPV or penta, and Hib by Hib, tetra or penta.
    val dtap = (1..4).filter { done.any { k -> k == "cn:dtap:$it" || k == "cn:tetra:$it" || k == "cn:penta:$it" } }.toSet()
    val ipv = (1..4).filter { done.any { k -> k == "cn:ipv:$it" || k == "cn:penta:$it" } }.toSet()
    val hib = (1..4).filter { done.any { k -> k == "cn:hib:$it" || k == "cn:tetra:$it" || k == "cn:penta:$it" } }.toSet()
    return Triple(dtap, ipv, hib)
}

/**
 * 按目标联合模式给出槽位 1-4 各模板 key 的期望纳入状态：已由已完成接种覆盖的槽位不再纳入。
 * [hibEnabled] 为 null 时不改 Hib（仅 FREE 模式涉及）。
 */
private fun desiredComboIncludedMap(
    entries: List<VaccinePlanEntity>,
    targetCombo: CnComboMode,
    hibEnabled: Boolean?,
): Map<String, Boolean> {
    val (dtapDone, ipvDone, hibDone) = slotDoneSets(entries)
    val doneKeys = entries.asSequence().filterNot { it.deleted }
        .filter { it.completed }.map { it.templateKey }
        .toSet()

    val map = mutableMapOf<String, Boolean>()
    for (m in 1..4) {
        // Penta for a slot counts as covered when the penta dose itself is done or when both DTaP
        // and IPV are done for it, even if Hib is not. For example, separate dtap:2 and ipv:2
        // completions leave penta:2 excluded.
        val pentaCovered = "cn:penta:$m" in doneKeys || m in dtapDone && m in ipvDone
        val dtapCovered = m in dtapDone
        when (targetCombo) {
            CnComboMode.PENTA -> {
                map["cn:penta:$m"] = !pentaCovered
                map["cn:tetra:$m"] = false
                map["cn:dtap:$m"] = false
                map["cn:ipv:$m"] = false
                map["cn:hib:$m"] = false
            }
            CnComboMode.TETRA -> {
                map["cn:tetra:$m"] = !dtapCovered
                map["cn:penta:$m"] = false
                map["cn:dtap:$m"] = false
                map["cn:hib:$m"] = false
                map["cn:ipv:$m"] = m !in ipvDone // 四联不含脊灰，IPV 按未覆盖槽位单独纳入
            }
            CnComboMode.FREE -> {
                map["cn:penta:$m"] = false
                map["cn:tetra:$m"] = false
                map["cn:dtap:$m"] = m !in dtapDone
                map["cn:ipv:$m"] = m !in ipvDone
                // With a null hibEnabled no cn:hib key enters the map, so cnBundleWrites leaves
                // those rows as they are.
                if (hibEnabled != null) {
                    map["cn:hib:$m"] = hibEnabled && m !in hibDone
                }
            }
        }
    }
    return map
}

/** 从计划记录推断当前联合模式与各系列计数（软删记录不参与）。 */
fun inspectCnBundle(entries: List<VaccinePlanEntity>): CnBundleState {
    val live = entries.filterNot { it.deleted }
    // Only pending included doses count as a plan. Completed penta or tetra doses are checked
    // separately below.
    val planPentaLive = live.any { it.templateKey.startsWith("cn:penta:") && !it.completed && it.included }
    val planTetraLive = live.any { it.templateKey.startsWith("cn:tetra:") && !it.completed && it.included }
    val planDtaps = (1..4).any { m ->
        val e = live.firstOrNull { it.templateKey == "cn:dtap:$m" }
        e != null && !e.completed && e.included
    }
    val donePenta = live.any { it.templateKey.startsWith("cn:penta:") && it.completed }
    val doneTetra = live.any { it.templateKey.startsWith("cn:tetra:") && it.completed }
    val planPenta = planPentaLive
    val planTetra = !planPenta && planTetraLive

    // Pending combo doses win, and penta beats tetra. For example, a finished penta:1 with a
    // pending tetra:2 reads as TETRA. Any pending DTaP dose forces FREE even after combo doses
    // were given.
    val combo = when {
        planPenta -> CnComboMode.PENTA
        planTetra -> CnComboMode.TETRA
        // 没有待接种的联合苗和 DTaP 时，按已完成的联合苗推断
        !planDtaps && donePenta -> CnComboMode.PENTA
        !planDtaps && doneTetra -> CnComboMode.TETRA
        else -> CnComboMode.FREE
    }
    // This is true when any live penta, tetra, DTaP or IPV dose in slots 1-4 is completed. Hib and
    // dtap:5 never set it.
    val independentDone = live.any { e ->
        e.completed && (1..4).any {
            e.templateKey == "cn:penta:$it" || e.templateKey == "cn:tetra:$it" ||
                e.templateKey == "cn:dtap:$it" || e.templateKey == "cn:ipv:$it"
        }
    }
    return CnBundleState(
        combo = combo,
        pentaCounts = live.seriesCounts("cn:penta:"),
        tetraCounts = live.seriesCounts("cn:tetra:"),
        optionalCounts = CnOptionalSeries.values().associateWith { live.seriesCounts(it.prefix) },
        hasMidCourseCompleted = independentDone,
    )
}

/**
 * 按目标联合模式与可选系列开关的变更，给出需要写回的计划记录：只改未删除、未完成记录的 included。
 * [targetCombo] 为 null 时只处理 [changedOptionals]；新的 updatedAt 由 [nextTime] (旧 updatedAt, [nowMillis]) 得出。
 */
fun cnBundleWrites(
    entries: List<VaccinePlanEntity>,
    targetCombo: CnComboMode?,
    changedOptionals: Map<CnOptionalSeries, Boolean>,
    nowMillis: Long,
    nextTime: (Long, Long) -> Long,
): List<VaccinePlanEntity> {
    val desired = mutableMapOf<String, Boolean>()

    if (targetCombo != null) {
        // 未指定 Hib 开关时：FREE 模式沿用是否已有纳入计划的独立 Hib，其它模式关闭
        val plannedIndependentHib = targetCombo == CnComboMode.FREE && entries.any {
            !it.deleted && it.templateKey.startsWith("cn:hib:") && it.included
        }
        val hibEnabled = changedOptionals[CnOptionalSeries.HIB] ?: plannedIndependentHib
        desired += desiredComboIncludedMap(entries, targetCombo, hibEnabled)
    }
    // This is lazy, so slot coverage is computed only when HIB changes without a target combo.
    val hibDone by lazy { slotDoneSets(entries).third }
    for ((series, enabled) in changedOptionals) {
        if (series == CnOptionalSeries.HIB) {
            // When a combo is given, Hib was already settled through hibEnabled above, so the loop
            // skips it here.
            if (targetCombo == null) {
                for (m in 1..4) {
                    desired["cn:hib:$m"] = enabled && m !in hibDone
                }
            }
            continue
        }
        for (entry in entries) {
            // Other optional series switch every live, not-yet-given row with their prefix to the
            // same value.
            if (!entry.deleted && !entry.completed && entry.templateKey.startsWith(series.prefix)) {
                desired[entry.templateKey] = enabled
            }
        }
    }

    // Only rows whose included value really changes are returned. Deleted and completed rows, and
    // keys missing from desired, are never written.
    return entries.mapNotNull { entry ->
        if (entry.deleted || entry.completed) return@mapNotNull null
        val included = desired[entry.templateKey] ?: return@mapNotNull null
        if (entry.included == included) return@mapNotNull null
        entry.copy(
            included = included,
            updatedAt = nextTime(entry.updatedAt, nowMillis),
            dirty = true,
        )
    }
}

/**
 * 自付接种费用估算：未删除且纳入计划的自付项价格区间求和，缺价格按 0 计。
 * 给出预览参数时，按 [cnBundleWrites] 预演后的状态计算。
 */
fun estimateCnSelfPaidBudget(
    entries: List<VaccinePlanEntity>,
    previewCombo: CnComboMode? = null,
    previewChangedOptionals: Map<CnOptionalSeries, Boolean> = emptyMap(),
): IntRange {
    val effective = if (previewCombo != null || previewChangedOptionals.isNotEmpty()) {
        // Timestamps do not matter for a preview, so nowMillis is 0 and nextTime just picks a
        // larger value. Only included is read afterwards.
        val writes = cnBundleWrites(entries, previewCombo, previewChangedOptionals, 0L) { a, b -> maxOf(a, b) + 1 }
            .associateBy { it.id }
        // Each previewed row replaces the row with the same id. Rows without a write stay as they
        // are.
        entries.map { writes[it.id] ?: it }
    } else entries
    var min = 0
    var max = 0
    for (entry in effective) {
        if (entry.deleted || !entry.included) continue
        val dose = VaccineTemplates.doseOrNull(entry.templateKey) ?: continue
        if (dose.funding != VaccineFunding.SELF_PAID) continue
        // A missing price adds 0 to that bound. For example, doses priced 100..200 and null..300
        // give 100..500, and no matching rows give 0..0.
        min += dose.priceMin ?: 0
        max += dose.priceMax ?: 0
    }
    return min..max
}

/**
 * 计划中是否还有会被该联合苗（五联/四联）替代的、未删除未完成且纳入的疫苗。按模板 key 判定。
 */
fun hasReplaceableForCombo(entries: List<VaccinePlanEntity>, comboKey: String): Boolean {
    // Keys that are neither penta nor tetra can never be replaced, so the answer is false.
    val mode = when {
        ChinaVaccineTemplate.isPentaKey(comboKey) -> CnComboMode.PENTA
        ChinaVaccineTemplate.isTetraKey(comboKey) -> CnComboMode.TETRA
        else -> return false
    }
    return entries.any { entry ->
        if (entry.deleted || entry.completed || !entry.included) return@any false
        val key = entry.templateKey
        when (mode) {
            // dtap:5 is never counted as replaceable. For tetra, IPV rows are not counted, but
            // pending penta rows are.
            CnComboMode.PENTA -> (key.startsWith("cn:dtap:") && key != "cn:dtap:5") ||
                key.startsWith("cn:ipv:") || key.startsWith("cn:hib:") || key.startsWith("cn:tetra:")
            CnComboMode.TETRA -> (key.startsWith("cn:dtap:") && key != "cn:dtap:5") ||
                key.startsWith("cn:hib:") || key.startsWith("cn:penta:")
            CnComboMode.FREE -> false
        }
    }
}

/**
 * 2026 版接种程序升级的写入：补建缺失的模板条目；刷新未完成的 DTaP 剂次及 IPV 第 3、4 剂名称；
 * 软删未完成的 "cn:dt:1"。"cn:dt:1" 已完成时，新建的 DTaP 第 5 剂默认不纳入。
 */
fun cn2026UpgradeWrites(
    existingAllIncludingDeleted: List<VaccinePlanEntity>,
    babyId: UUID,
    birthdayRaw: String,
    nowMillis: Long,
    nextTime: (Long, Long) -> Long,
): List<VaccinePlanEntity> {
    val birthday = parseBabyBirthdayDate(birthdayRaw)
    val byId = existingAllIncludingDeleted.associateBy { it.id }
    // A soft-deleted cn:dt:1 does not count, even when it was marked completed.
    val dt1Completed = existingAllIncludingDeleted.any { !it.deleted && it.templateKey == "cn:dt:1" && it.completed }
    val writes = mutableListOf<VaccinePlanEntity>()

    for (dose in ChinaVaccineTemplate.DOSES) {
        // The id depends only on the baby and template key, so byId also finds soft-deleted rows,
        // and those are neither recreated nor refreshed.
        val id = ChinaVaccineTemplate.planEntryId(babyId, dose.templateKey)
        val existing = byId[id]
        val suggested = ChinaVaccineTemplate.recommendedDate(birthday, dose.recommendedAgeMonths)
            .format(ChinaVaccineTemplate.DATE_FMT)
        if (existing == null) {
            val plannedNumber = if (
                dose.templateKey == "cn:dtap:5" && dt1Completed
            ) false else dose.includedByDefault
            // The arguments are positional, so their order must follow the VaccinePlanEntity
            // constructor. The new row starts not completed, has no actual date and has its dirty
            // flag set.
            writes += VaccinePlanEntity(
                id, babyId, dose.templateKey,
                dose.vaccineName, dose.doseNumber,
                dose.totalDoses, dose.recommendedAgeMonths,
                suggested, plannedNumber, false,
                "", null, false,
                0L, 0L, true,
            )
        } else if (!existing.deleted && !existing.completed && (
                if (dose.templateKey.startsWith("cn:dtap:")) {
                    // DTaP rows are refreshed only when the month or total doses differ from the
                    // template. For IPV, only doses 3 and 4 are checked, and only by name.
                    existing.recommendedAgeMonths != dose.recommendedAgeMonths ||
                        existing.totalDoses != dose.totalDoses
                } else {
                    dose.templateKey in setOf("cn:ipv:3", "cn:ipv:4") &&
                        existing.vaccineName != dose.vaccineName
                })) {
            // 月龄未变时保留原建议日期，否则按出生日期重算
            val keepDate = existing.recommendedAgeMonths == dose.recommendedAgeMonths
            // The name, total doses and month are overwritten from the template. included,
            // completion and dose number stay as stored.
            writes += existing.copy(
                vaccineName = dose.vaccineName,
                totalDoses = dose.totalDoses,
                recommendedAgeMonths = dose.recommendedAgeMonths,
                recommendedDate = if (keepDate) existing.recommendedDate else suggested,
                updatedAt = nextTime(existing.updatedAt, nowMillis),
                dirty = true,
            )
        }
    }
    // Only a live, pending cn:dt:1 is soft-deleted. A completed one stays and only affects dtap:5
    // inclusion above.
    existingAllIncludingDeleted.firstOrNull {
        !it.deleted && it.templateKey == "cn:dt:1" && !it.completed
    }?.let { dt1 ->
        writes += dt1.copy(
            deleted = true,
            updatedAt = nextTime(dt1.updatedAt, nowMillis),
            dirty = true,
        )
    }
    // Template creates and refreshes come first, followed by any cn:dt:1 deletion. The caller must
    // persist all of them.
    return writes
}
