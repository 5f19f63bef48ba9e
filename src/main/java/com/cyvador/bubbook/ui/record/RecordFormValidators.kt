/*
 * Field checks the record form runs before a save. Each returns the string resource of the first
 * problem, or null when the form may be saved.
 */
package com.cyvador.bubbook.ui.record

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.JaundiceDraftSite
import com.cyvador.bubbook.data.traces.JaundiceReject
import com.cyvador.bubbook.data.traces.TonicItem
import com.cyvador.bubbook.data.traces.rejectFirst
import com.cyvador.bubbook.data.traces.rejectJaundice

/** 身高、体重、头围至少填一项。 */
@StringRes
fun validateGrowthForm(heightCm: Double?, weightKg: Double?, headCm: Double?): Int? =
    if (heightCm == null && weightKg == null && headCm == null) R.string.record_error_growth_empty else null

@StringRes
fun validateFoodForm(foods: List<String>): Int? =
    if (foods.none { it.isNotBlank() }) R.string.record_error_food_empty else null

@StringRes
fun validateTonicForm(items: List<TonicItem>): Int? =
    if (items.isEmpty()) R.string.record_error_tonic_empty else null

/** amount 为 null 表示按需（不填剂量）。 */
@StringRes
fun validateMedicineForm(name: String, unit: String, amount: Double?): Int? =
    if (name.isBlank() || (amount != null && amount <= 0.0)) R.string.record_error_medicine_empty else null

@StringRes
fun validateFirstForm(event: String): Int? =
    if (rejectFirst(event) != null) R.string.record_error_first_empty else null

@StringRes
fun validateJaundiceForm(method: String, unit: String, sites: List<JaundiceDraftSite>): Int? =
    when (rejectJaundice(method, unit, sites)) {
        null -> null
        JaundiceReject.Empty -> R.string.record_error_jaundice_empty
        else -> R.string.record_error_jaundice_range
    }

/** 可记录范围 34–43℃（record_temp_range）。 */
@StringRes
fun validateTemperatureForm(celsius: Double): Int? =
    if (celsius !in 34.0..43.0) R.string.record_error_temp_range else null

@StringRes
fun validateSleepForm(seconds: Int, position: String): Int? =
    if (seconds <= 0) R.string.record_error_sleep_zero else null

@StringRes
fun validateWalkForm(seconds: Int): Int? =
    if (seconds <= 0) R.string.record_error_walk_zero else null

@StringRes
fun validateBottleForm(customSelected: Boolean, customName: String, amountMl: Int, preset: String, preparedMl: Int): Int? =
    when {
        customSelected && customName.isBlank() -> R.string.copy_enter_a_type_name_e_g_juice
        amountMl <= 0 -> R.string.copy_enter_a_number_greater_than_0
        else -> null
    }

@StringRes
fun validateBreastForm(leftSeconds: Int, rightSeconds: Int): Int? =
    if (leftSeconds + rightSeconds <= 0) R.string.record_error_breast_zero else null

@StringRes
fun validatePumpForm(leftMl: Int, rightMl: Int): Int? =
    if (leftMl + rightMl <= 0) R.string.record_error_pump_zero else null
