/*
 * Maps a (baby, signedIn, binding) triple to a flow of panel data. It emits a single placeholder
 * when a step is missing. Otherwise it merges two repository flows and re-emits whenever either
 * the latest diaper trace or today's count changes.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

internal class DiaperPanelFlatMap(
    private val traces: TraceRepository,
    private val babyUuid: UUID?
) {
    operator fun invoke(
        triple: Triple<BabyEntity?, Boolean, String>
    ): Flow<DiaperPanelData> {
        val (baby, signedIn, binding) = triple
        // Without a baby, emit a single panel that carries no diaper data.
        if (baby == null || !signedIn) {
            return kotlinx.coroutines.flow.flowOf(
                DiaperPanelData(
                    signedIn = signedIn,
                    binding = binding,
                    babyName = baby?.nickName,
                    hasBaby = signedIn
                )
            )
        }
        // Today's range is fixed when invoke runs, so the count window stays the same until a new
        // triple arrives.
        val (from, to) = todayRangeMs()
        // combine waits for both flows to emit once. babyUuid must be non-null on this path.
        return combine(
            traces.observeLatestDiaperEntity(babyUuid!!),
            traces.observeCountInRange(babyUuid!!, "diaper", from, to)
        ) { entity, count ->
            DiaperPanelTransform(binding, baby)(entity, count)
        }
    }
}
