/*
 * Builds the diaper panel for a signed-in user who has a baby, combining the latest diaper trace
 * with today's count. The binding and baby are fixed at construction, so each emission only
 * supplies the values that change.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.TraceEntity

internal class DiaperPanelTransform(
    private val binding: String,
    private val baby: BabyEntity
) {
    /**
     * A null entity yields a null id and timestamp. signedIn and hasBaby are always true here.
     */
    suspend operator fun invoke(entity: TraceEntity?, count: Int): DiaperPanelData {
        return DiaperPanelData(
            signedIn = true,
            binding = binding,
            babyName = baby.nickName,
            hasBaby = true,
            latestDiaperTraceId = entity?.id?.toString(),
            latestDiaperTimestampMs = entity?.time,
            latestDiaperRecord = decodeDiaperSafe(entity),
            todayDiaperCount = count
        )
    }
}
