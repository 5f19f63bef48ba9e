/*
 * Holds the fields of a custom vaccine-plan entry as Compose state, checks them and writes them to
 * the plan of the currently resolved baby. The screen sets the fields directly and then calls
 * save. The saving and error values drive the UI, and onDone runs only after the repository write
 * succeeds.
 */
package com.cyvador.bubbook.ui.vaccine

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.vaccine.ChinaVaccineTemplate
import com.cyvador.bubbook.data.vaccine.VaccinePlanRepository
import java.time.LocalDate
import kotlinx.coroutines.launch

/** 加入一组自定义接种计划。 */
class VaccineAddViewModel(application: Application) : AndroidViewModel(application) {
    private val babyRepo = BabyRepository(application)
    private val planRepo = VaccinePlanRepository(application)

    var name by mutableStateOf("")
    var doseNumber by mutableIntStateOf(1)
    var totalDoses by mutableIntStateOf(1)
    /**
     * Defaults to today's date, formatted with the template's DATE_FMT. It stays a string and is
     * passed unchanged to addCustom.
     */
    var recommendedYmd by mutableStateOf(LocalDate.now().format(ChinaVaccineTemplate.DATE_FMT))
    var error by mutableStateOf<String?>(null)
    var saving by mutableStateOf(false)

    /** 写库（走 resolveCurrentBaby），成功后 onDone。 */
    fun save(onDone: () -> Unit) {
        // Stops a second tap from starting a duplicate write while one is still running.
        if (saving) return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            error = getApplication<Application>().forAppLanguage().getString(R.string.copy_enter_a_vaccine_name)
            return
        }
        // For example, dose 3 with a total of 2 is rejected, while equal values pass.
        if (totalDoses < doseNumber) {
            error = getApplication<Application>().forAppLanguage().getString(R.string.copy_total_doses_can_t_be_less_than_this_dose)
            return
        }
        saving = true
        error = null
        viewModelScope.launch {
            try {
                val baby = babyRepo.resolveCurrentBaby()
                    ?: kotlin.error("请先选择宝宝")
                planRepo.addCustom(baby.id, trimmed, doseNumber, totalDoses, recommendedYmd)
                onDone()
            } catch (e: Exception) {
                error = getApplication<Application>().parentError("Vaccine", "加入接种计划失败", e, R.string.copy_couldn_t_add_to_the_plan)
                // Saving is reset only on failure. After success it stays true, so save returns
                // early on any later call.
                saving = false
            }
        }
    }
}
