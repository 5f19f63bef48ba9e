/*
 * Builds the pocket screen's state for the currently selected baby. The stored baby id is resolved
 * to an entity, and each record stream below switches to that baby's data whenever the selection
 * changes, giving empty lists while no baby is resolved. A nested combine merges those streams
 * with the locale counter into one PocketUi, which is rebuilt with freshly loaded copy on every
 * emission. A background collector also creates preset packs for each resolved baby.
 */
package com.cyvador.bubbook.ui.pocket

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.checklist.ChecklistRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.food.FoodMarkRepository
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.pack.PackRepository
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanRepository
import com.cyvador.bubbook.ui.i18n.UiCopy

import java.util.UUID

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class PocketViewModel(application: Application) : AndroidViewModel(application) {
    private val babyRepo = BabyRepository(application)
    private val checklistRepo = ChecklistRepository(application)
    private val packRepo = PackRepository(application)
    private val lotRepo = MilkInventoryRepository(application)
    private val supplyRepo = HouseholdSupplyRepository(application)
    private val traceRepo = TraceRepository(application)
    private val vaccineRepo = VaccinePlanRepository(application)
    private val foodMarkRepo = FoodMarkRepository(application)

    /**
     * A null id goes straight to resolveCurrentBaby, and an id that matches no stored baby also
     * falls back to it. A malformed stored id makes UUID.fromString throw, so the catch yields
     * null and there is no fallback. The flow starts as null, so subscribers see no baby until the
     * first lookup finishes.
     */
    private val baby = BabyDataStore.currentBabyIdFlow(application)
        .distinctUntilChanged()
        .map { id ->
            // Any failure while resolving leaves no baby selected.
            try {
                if (id == null) babyRepo.resolveCurrentBaby()
                else babyRepo.getBabyById(UUID.fromString(id)) ?: babyRepo.resolveCurrentBaby()
            } catch (e: Exception) {
                null
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * flatMapLatest cancels the previous baby's query when the selection changes, so rows from the
     * old baby can't arrive after the switch; the same holds for each stream below.
     */
    private val checklist = baby.flatMapLatest {
        if (it == null) flowOf(emptyList()) else checklistRepo.observeActiveByBaby(it.id)
    }
    private val lots = baby.flatMapLatest { if (it == null) flowOf(emptyList()) else lotRepo.observeByBaby(it.id) }
    /**
     * Supplies are keyed by the owner's user id, not the baby id, so babies with the same owner
     * see the same supply list.
     */
    private val supplies = baby.flatMapLatest { if (it == null) flowOf(emptyList()) else supplyRepo.observeByOwner(it.ownerUserId) }
    private val traces = baby.flatMapLatest { if (it == null) flowOf(emptyList()) else traceRepo.observeTraces(it.id) }
    private val vaccines = baby.flatMapLatest { if (it == null) flowOf(emptyList()) else vaccineRepo.observeByBaby(it.id) }
    private val foodMarks = baby.flatMapLatest { if (it == null) flowOf(emptyList()) else foodMarkRepo.observeActiveByBaby(it.id) }

    /**
     * The typed combine overloads take at most five flows, so the seven record streams are split
     * into this group and the one below.
     */
    private data class PocketToday(
        val baby: BabyEntity?,
        val checklist: List<ChecklistItemEntity>,
    )

    private data class PocketHome(
        val lots: List<MilkInventoryLotEntity>,
        val supplies: List<HouseholdSupplyItemEntity>,
        val traces: List<TraceEntity>,
        val vaccines: List<VaccinePlanEntity>,
        val foodMarks: List<FoodMarkEntity>,
    )

    /**
     * The locale value itself is ignored; its emissions only force a rebuild so that UiCopy.from
     * reads strings in the new language. combine waits until every inner flow has emitted once,
     * and until then the state stays at the default PocketUi().
     */
    val uiState: StateFlow<PocketUi> = combine(
        combine(baby, checklist) { baby, checklist -> PocketToday(baby, checklist) },
        combine(lots, supplies, traces, vaccines, foodMarks) { lots, supplies, traces, vaccines, foodMarks ->
            PocketHome(
                lots = lots,
                supplies = supplies,
                traces = traces,
                vaccines = vaccines,
                foodMarks = foodMarks,
            )
        },
        localeEpoch,
    ) { today, state, _ ->
        pocketUi(
            baby = today.baby,
            checklist = today.checklist,
            lots = state.lots,
            supplies = state.supplies,
            traces = state.traces,
            vaccines = state.vaccines,
            foodMarks = state.foodMarks,
            copy = UiCopy.from(getApplication()),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PocketUi())

    init {
        // This collector holds a subscription to baby for the whole life of viewModelScope, so the
        // WhileSubscribed timeout never stops the baby lookup while the view model exists.
        viewModelScope.launch {
            baby.collect { entity ->
                if (entity != null) packRepo.ensurePresets(entity.id, presetNames(UiCopy.from(getApplication())))
            }
        }
    }
}
