/*
 * Turns the current baby into a vaccine-plan screen state and runs the plan actions for that baby.
 * The stored baby id and a local epoch counter resolve to a baby. A collector started at
 * construction checks ownership and seeds the plan for each resolved baby. The plan rows, the
 * filter, the error and the ownership flag are merged into `uiState`. `switchPlan`,
 * `applyCnBundle` and `retry` run repository writes and publish any failure through the shared
 * `error` flow.
 */
package com.cyvador.bubbook.ui.vaccine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.vaccine.CnComboMode
import com.cyvador.bubbook.data.vaccine.CnOptionalSeries
import com.cyvador.bubbook.data.vaccine.VaccineFilter
import com.cyvador.bubbook.data.vaccine.VaccinePlanRepository
import com.cyvador.bubbook.data.vaccine.buildVaccineSummary
import com.cyvador.bubbook.data.vaccine.groupVaccineEntries
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VaccinePlanViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val planRepo = VaccinePlanRepository(application)

    private val filter = MutableStateFlow(VaccineFilter.PENDING)
    private val error = MutableStateFlow<String?>(null)
    private val isOwner = MutableStateFlow(false)
    /**
     * Bumped after each successful switch so that `baby` resolves again even when the stored id
     * has not changed.
     */
    private val planEpoch = MutableStateFlow(0)
    var seenPlanCount = false
    var lastShownCompleted = 0
    /**
     * Set only by a failed switch, so that `retry` knows to repeat that switch instead of seeding.
     */
    private var failedSwitchPlanId: String? = null

    // Falls back to the current baby when no id is stored or the stored id no longer resolves.
    private val baby: StateFlow<BabyEntity?> = combine(
        BabyDataStore.currentBabyIdFlow(application).distinctUntilChanged(),
        planEpoch
    ) { id, _ -> id }
        .map {
            // Any lookup failure, including an id that is not a valid UUID, maps to null, which
            // leaves the screen in its loading state.
            try {
                if (it == null) babyRepo.resolveCurrentBaby() else babyRepo.getBabyById(UUID.fromString(it)) ?: babyRepo.resolveCurrentBaby()
            } catch (_: Exception) { null }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        viewModelScope.launch {
            // Runs for the whole life of `viewModelScope`, so `baby` stays subscribed and
            // `baby.value` stays current for the action methods below.
            baby.collect { b ->
                if (b == null) return@collect
                try {
                    isOwner.value = babyRepo.isOwner(b.id)
                    planRepo.ensureSeeded(b.id)
                } catch (e: Exception) {
                    // Clears any pending switch so that `retry` after this failure seeds the plan
                    // again rather than repeating an old switch.
                    failedSwitchPlanId = null
                    error.value = getApplication<Application>().parentError("Vaccine", "生成接种计划失败", e, R.string.copy_couldn_t_seed_defaults)
                }
            }
        }
    }

    /**
     * `flatMapLatest` drops the plan query of the previous baby as soon as another baby is
     * emitted.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val uiState = combine(
        baby,
        baby.flatMapLatest { b ->
            if (b == null) flowOf(emptyList()) else planRepo.observeByBaby(b.id)
        },
        filter,
        error,
        combine(localeEpoch, isOwner) { _, owner -> owner }
    ) { b, allPlans, f, err, owner ->
        val copy = UiCopy.from(getApplication())
        // Rebuilt on each emission, including changes to `localeEpoch`, so the text from `UiCopy`
        // follows the current locale.
        VaccinePlanUiState(
            baby = b,
            noBaby = b == null,
            summary = buildVaccineSummary(allPlans, copy),
            filter = f,
            groups = groupVaccineEntries(allPlans, f, copy),
            entries = allPlans,
            error = err,
            canSwitchPlan = owner
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), VaccinePlanUiState())

    fun setFilter(value: VaccineFilter) { filter.value = value }

    fun switchPlan(planId: String) {
        // The call does nothing until a baby has resolved.
        val b = baby.value ?: return
        viewModelScope.launch {
            try {
                planRepo.switchPlan(b.id, planId)
                // The new epoch re-resolves the baby, which makes the init collector refresh
                // `isOwner` and call `ensureSeeded` again.
                planEpoch.value += 1
                failedSwitchPlanId = null
                error.value = null
            } catch (e: Exception) {
                failedSwitchPlanId = planId
                error.value = getApplication<Application>().parentError("Vaccine", "生成接种计划失败", e, R.string.copy_couldn_t_seed_defaults)
            }
        }
    }

    /**
     * Leaves `failedSwitchPlanId` untouched, and updated rows arrive through `observeByBaby`
     * rather than through the epoch.
     */
    fun applyCnBundle(targetCombo: CnComboMode?, changedOptionals: Map<CnOptionalSeries, Boolean>) {
        val b = baby.value ?: return
        viewModelScope.launch {
            try {
                planRepo.applyCnBundle(b.id, targetCombo, changedOptionals)
                error.value = null
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError("Vaccine", "保存接种计划失败", e, R.string.copy_couldn_t_save_the_plan)
            }
        }
    }

    /**
     * A recorded failed switch takes priority over seeding, so that switch is attempted again with
     * the same plan id.
     */
    fun retry() {
        failedSwitchPlanId?.let {
            switchPlan(it)
            return
        }
        // When neither a failed switch nor a baby is present, the call does nothing.
        val b = baby.value ?: return
        viewModelScope.launch {
            try {
                planRepo.ensureSeeded(b.id)
                error.value = null
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError("Vaccine", "生成接种计划失败", e, R.string.copy_couldn_t_seed_defaults)
            }
        }
    }
}
