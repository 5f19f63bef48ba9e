/*
 * Resolves the current baby from the stored id and exposes that baby's active checklist items for
 * the home card. The id flow is de-duplicated, mapped to a baby, and held as a StateFlow. `items`
 * restarts its repository observation whenever that baby changes. Both flows stay active for five
 * seconds after the last collector leaves.
 */
package com.cyvador.bubbook.ui.checklist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.checklist.ChecklistRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import java.util.UUID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * 首页待办卡的数据源。
 */
class HomeChecklistViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val checklistRepo = ChecklistRepository(application)

    /** 当前宝宝:找不到时退回默认宝宝,读取失败时为 null */
    val baby: StateFlow<BabyEntity?> =
        BabyDataStore.currentBabyIdFlow(application)
            .distinctUntilChanged()
            .map { id ->
                try {
                    // A null id, or a stored id whose baby is not found, falls back to the
                    // repository's own current-baby resolution.
                    if (id == null) babyRepo.resolveCurrentBaby()
                    else babyRepo.getBabyById(UUID.fromString(id)) ?: babyRepo.resolveCurrentBaby()
                } catch (_: Exception) {
                    // Any failure gives null, including a malformed stored id rejected by
                    // UUID.fromString, and `items` turns null into an empty list.
                    null
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * transformLatest cancels the previous baby's observation, so the list never mixes two babies'
     * items.
     */
    val items: StateFlow<List<ChecklistItemEntity>> =
        baby.transformLatest { baby ->
            emitAll(
                if (baby == null) flowOf(emptyList())
                else checklistRepo.observeActiveByBaby(baby.id)
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun toggle(itemId: UUID, completed: Boolean) {
        // The write runs in viewModelScope, so it is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            try {
                checklistRepo.setCompleted(itemId, completed)
            } catch (e: IllegalStateException) {
                // 事项已不在时只记日志,不崩溃
                AppLog.w("Checklist", "首页勾选的事项已不在", e)
            }
        }
    }
}
