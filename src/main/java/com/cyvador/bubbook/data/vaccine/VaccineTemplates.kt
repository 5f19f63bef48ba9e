/*
 * Registers every plan template and indexes all their doses by template key. planOfKey recovers a
 * stored row's plan from its key, which plan switching uses.
 */
package com.cyvador.bubbook.data.vaccine

// 疫苗模板注册表：登记全部计划模板，并按模板键索引每剂。
object VaccineTemplates {
  val ALL: List<VaccinePlanTemplate> = listOf(
    ChinaVaccineTemplate,
    UsCdcTemplate,
  )

  /**
   * If two doses share a key, associateBy keeps the last one.
   */
  private val byKey = ALL.flatMap { it.doses }.associateBy { it.templateKey }

  fun forPlan(planId: String): VaccinePlanTemplate = checkNotNull(ALL.find { it.planId == VaccinePlanIds.require(planId) }) { "疫苗计划没有模板: $planId" }

  // 按模板键查找剂次；不在登记表中（如自定义键）则为 null。
  fun doseOrNull(templateKey: String): VaccineTemplateDose? = byKey[templateKey]

  // 由已存行键推它所属的计划：自定义键 → null；其余键 ':' 之前的首段即计划 id。
  fun planOfKey(templateKey: String): String? {
    if (ChinaVaccineTemplate.isCustomKey(templateKey)) return null // 自定义键无计划归属
    // A non-custom key whose prefix isn't a known plan id fails in require instead of returning
    // null.
    return VaccinePlanIds.require(templateKey.substringBefore(':'))
  }
}
