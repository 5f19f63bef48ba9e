package com.cyvador.bubbook.data.vaccine

import androidx.annotation.StringRes

// 一剂疫苗的模板定义。
data class VaccineTemplateDose(
  val templateKey: String,
  val vaccineName: String,
  val recommendedAgeMonths: Int,
  val doseNumber: Int,
  val totalDoses: Int,
  val includedByDefault: Boolean,
  val category: VaccineCategory = VaccineCategory.ROUTINE,
  val rangeEndMonths: Int? = null,
  @StringRes val nameRes: Int? = null,
  @StringRes val noteRes: Int? = null,
  val funding: VaccineFunding? = null,
  val priceMin: Int? = null,
  val priceMax: Int? = null,
)
