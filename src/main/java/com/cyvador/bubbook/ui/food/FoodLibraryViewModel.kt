package com.cyvador.bubbook.ui.food

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.food.FoodCatalog
import com.cyvador.bubbook.data.food.FoodMarkRepository
import com.cyvador.bubbook.data.traces.TraceRepository
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * 食物库 VM。
 *
 * combine 四个数据源（宝宝 / 餐饮记录 / active 标记 / [localeEpoch]），用
 * `transformLatest` 在绑定的宝宝变化时切换到新的数据源，并 buildFoodLibrary。
 *
 * uiState 是单一 StateFlow。
 */
class FoodLibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val traceRepo = TraceRepository(application)
    private val markRepo = FoodMarkRepository(application)
    private val catalog = FoodCatalog.get(application)

    /**
     * Starts as null, so uiState shows the all-null state until bind or bindCurrent sets an id,
     * and save and clear throw IllegalStateException while it is still null.
     */
    private val babyId = MutableStateFlow<UUID?>(null)

    /**
     * Upstream collection stops 5 s after the last subscriber leaves, so a brief gap such as a
     * configuration change keeps the repository flows running.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<FoodLibraryUi> = babyId
        .transformLatest { id ->
            if (id == null) {
                // The unbound state has all three fields null, the same value stateIn starts with.
                emitAll(flowOf(FoodLibraryUi(baby = null, library = null, meals = null)))
                return@transformLatest
            }
            emitAll(combine(
                flowOf(id).map {
                    // The baby is looked up once per bound id through a one-shot flow; if it is
                    // missing, IllegalStateException is thrown and caught inside the flow and no
                    // state is emitted for that id.
                    babyRepo.getBabyById(it) ?: error("宝宝不存在或不属于当前用户")
                }.catch { },
                traceRepo.observeFoodMeals(id),
                markRepo.observeActiveByBaby(id),
                localeEpoch,
            ) { baby, raw, active, _ ->
                // observeFoodMeals gives each record's JSON with its time: decode to food names first.
                val meals = foodMealsOf(raw)
                // localeEpoch 仅作触发源，用到的是 baby/meals/active
                val appCtx = forAppLanguage(getApplication<Application>())
                // The choice of name language follows the app-language resources rather than the
                // system locale, so a localeEpoch emission can switch it.
                val english = appCtx.resources.getBoolean(R.bool.food_names_english)
                // nowMs and zone are read on each recomputation, so time-based results only
                // refresh when one of the four sources emits.
                val library = buildFoodLibrary(
                    catalog = catalog,
                    eaten = foodEatenOf(meals),
                    marks = active,
                    english = english,
                    now = System.currentTimeMillis(),
                    zone = ZoneId.systemDefault(),
                )
                FoodLibraryUi(baby = baby, library = library, meals = meals)
            })
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FoodLibraryUi(null, null, null))

    /**
     * A new id cancels the previous baby's combine through transformLatest, and assigning the same
     * id again emits nothing because StateFlow skips equal values.
     */
    fun bind(id: UUID) { babyId.value = id }

    fun bindCurrent() {
        viewModelScope.launch {
            // When no current baby resolves, the existing binding is left unchanged.
            babyRepo.resolveCurrentBaby()?.let { babyId.value = it.id }
        }
    }

    fun save(name: String, level: String, reactions: List<String>, note: String) {
        // The id is read before launching, so a bind made after this call does not redirect the
        // write.
        val id = babyId.value ?: error("还没绑定宝宝")
        viewModelScope.launch { markRepo.save(id, name, level, reactions, note) }
    }

    fun clear(name: String) {
        val id = babyId.value ?: error("还没绑定宝宝")
        viewModelScope.launch { markRepo.clear(id, name) }
    }
}
