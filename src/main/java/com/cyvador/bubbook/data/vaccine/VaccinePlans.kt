/*
 * Builds and updates each baby's vaccination plan rows from plan templates. seedEntriesFor turns
 * every dose of a template into a fresh, dirty row. planSwitchWrites compares the baby's existing
 * rows with the seeds of the new plan and returns only the rows that must be written; the caller
 * persists them. The last two helpers map a category or plan id to a string resource.
 */
package com.cyvador.bubbook.data.vaccine

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import java.util.UUID

// 按模板为宝宝生成全部接种计划行，推荐日期由生日与推荐月龄推算。
fun seedEntriesFor(
  template: VaccinePlanTemplate,
  babyId: UUID,
  birthdayRaw: String,
  nowMillis: Long,
): List<VaccinePlanEntity> {
  // The birthday is parsed once and reused for every dose's recommended date.
  val birthday = parseBabyBirthdayDate(birthdayRaw)
  return template.doses.map { d ->
    VaccinePlanEntity(
      id = ChinaVaccineTemplate.planEntryId(babyId, d.templateKey),
      babyId = babyId,
      templateKey = d.templateKey,
      vaccineName = d.vaccineName,
      doseNumber = d.doseNumber,
      totalDoses = d.totalDoses,
      recommendedAgeMonths = d.recommendedAgeMonths,
      recommendedDate = ChinaVaccineTemplate.recommendedDate(birthday, d.recommendedAgeMonths).format(ChinaVaccineTemplate.DATE_FMT),
      included = d.includedByDefault,
      completed = false,
      actualDate = "",
      traceId = null,
      deleted = false,
      createdAt = nowMillis,
      updatedAt = nowMillis,
      dirty = true,
    )
  }
}

// 切换接种计划（纯函数）：把非新计划的行软删（保留已完成 + 自定义），同时为新计划补种、已软删的行复活。
// existing = 该宝宝全部行（含已软删）。
// 不改已完成 / 自定义行的 deleted 标记。
// 仅被切换触及的行 bump updatedAt 并标 dirty；其余行不动。
fun planSwitchWrites(
  existing: List<VaccinePlanEntity>,
  newPlanId: String,
  babyId: UUID,
  birthdayRaw: String,
  nowMillis: Long,
  nextTime: (Long) -> Long,
): List<VaccinePlanEntity> {
  // An unknown plan id fails here, before any row is examined.
  VaccinePlanIds.require(newPlanId)
  val writes = mutableListOf<VaccinePlanEntity>()
  for (e in existing) {
    // A row from another baby aborts the whole call, so no partial write list is returned.
    check(e.babyId == babyId) { "计划行不属于该宝宝: ${e.id}" }
    val plan = VaccineTemplates.planOfKey(e.templateKey) ?: continue // 自定义行不动
    if (plan == newPlanId) continue // 新计划，补种处理
    if (e.deleted || e.completed) continue // 已软删 / 已完成，保留（永不丢历史）
    // nextTime gets the row's previous updatedAt, so the caller decides how the new stamp relates
    // to it.
    writes.add(e.copy(deleted = true, updatedAt = nextTime(e.updatedAt), dirty = true)) // 软删舍弃计划
  }
  // 为新计划补种：按 id 索引既有行（含已软删以便复活），缺的插入。
  val byId = existing.associateBy { it.id }
  for (seed in seedEntriesFor(VaccineTemplates.forPlan(newPlanId), babyId, birthdayRaw, nowMillis)) {
    // Example: after cn→us→cn, the cn rows deleted by the first switch are revived here from seed
    // values, while completed cn rows were never deleted and are left untouched.
    val prev = byId[seed.id]
    if (prev == null) {
      writes.add(seed) // 首次选该计划，纯插入
    } else if (prev.deleted) {
      // 曾选过又切走 → 以种子数据复活，保留原 createdAt。
      writes.add(seed.copy(createdAt = prev.createdAt, updatedAt = nextTime(prev.updatedAt)))
    }
    // 已是未删的新计划行 → 已是目标状态，本路径无操作。
  }
  // Rows the switch doesn't touch are absent, so an already-current plan yields an empty list.
  return writes
}

// 疫苗分类标签；常规（ROUTINE）不显示标签。
fun vaccineCategoryLabelRes(category: VaccineCategory): Int? = when (category) {
  VaccineCategory.ROUTINE -> null
  VaccineCategory.HIGH_RISK -> R.string.vaccine_cat_high_risk
  VaccineCategory.SHARED_DECISION -> R.string.vaccine_cat_shared
}

// 计划的本地化展示名；非中国计划一律显示美国计划名。
@StringRes
fun vaccinePlanNameRes(planId: String): Int = when (VaccinePlanIds.require(planId)) {
  "cn" -> R.string.vaccine_plan_cn
  else -> R.string.vaccine_plan_us
}
