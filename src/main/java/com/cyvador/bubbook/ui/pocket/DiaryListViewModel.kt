/*
 * Exposes the current baby's diary notes to the UI as a StateFlow. The stored baby id is first
 * resolved to a baby. That baby's "diary" traces are then observed, and their rows are turned into
 * DiaryNote items. When the baby changes, the query switches to the new baby's notes.
 */
package com.cyvador.bubbook.ui.pocket

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.home.DiaryNote
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class DiaryListViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val traceRepo = TraceRepository(application)

    // Falls back to the resolved current baby when no id is stored or the id is unknown.
    private val baby = BabyDataStore.currentBabyIdFlow(application)
        .distinctUntilChanged()
        .map { babyId ->
            try {
                if (babyId == null) {
                    babyRepo.resolveCurrentBaby()
                } else {
                    // A malformed stored id makes UUID.fromString throw, and the catch below turns
                    // that into null.
                    babyRepo.getBabyById(UUID.fromString(babyId)) ?: babyRepo.resolveCurrentBaby()
                }
            } catch (e: Exception) {
                // A null baby makes notes emit an empty list instead of failing the flow.
                null
            }
        }

    /**
     * flatMapLatest cancels the previous baby's query on change; upstream stays active five
     * seconds after the last collector leaves, starting from an empty list.
     */
    val notes: StateFlow<List<DiaryNote>> = baby
        .flatMapLatest { b ->
            if (b == null) flowOf(emptyList())
            else traceRepo.observeByType(b.id, "diary").map { rows -> diaryNotes(b.id, rows) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
