/*
 * Turns the selected baby's "first" trace records into display rows, newest first. The stored baby
 * id is resolved to an entity, whose id then selects that baby's traces. Each trace is decoded,
 * given a label from locale-aware copy and exposed through a StateFlow for the UI.
 */
package com.cyvador.bubbook.ui.pocket

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.traces.FirstRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.firstPhrase
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class FirstsViewModel(application: Application) : AndroidViewModel(application) {

    private val babyRepo = BabyRepository(application)
    private val traceRepo = TraceRepository(application)

    // Falls back to the current baby when no id is stored or the stored id is unknown;
    // any failure yields null.
    private val baby: Flow<BabyEntity?> =
        BabyDataStore.currentBabyIdFlow(application)
            .distinctUntilChanged()
            .map { id ->
                try {
                    if (id == null) babyRepo.resolveCurrentBaby()
                    else babyRepo.getBabyById(UUID.fromString(id))
                        ?: babyRepo.resolveCurrentBaby()
                } catch (e: Exception) {
                    // A malformed stored id makes UUID.fromString throw and lands here, so the
                    // rows become an empty list rather than the flow failing.
                    null
                }
            }

    /**
     * localeEpoch is combined only so labels rebuild after a language change; its value is
     * ignored. The state starts as an empty list and keeps upstream alive for five seconds after
     * the last collector leaves.
     */
    val rows: StateFlow<List<FirstRow>> = combine(
        baby.flatMapLatest { b ->
            if (b == null) flowOf(emptyList()) else traceRepo.observeByType(b.id, "first")
        },
        localeEpoch,
    ) { traces, _ ->
        val copy = UiCopy.from(getApplication())
        // Rows are sorted by event time descending, so times 200 and 100 come out as 200 then 100.
        traces.map { trace ->
            val payload = RecordDataCodec.decode(trace.type, trace.recordData) as FirstRecordData
            FirstRow(
                id = trace.id.toString(),
                phrase = firstPhrase(payload.event, copy),
                timeMillis = payload.time,
            )
        }.sortedByDescending { it.timeMillis }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
}
