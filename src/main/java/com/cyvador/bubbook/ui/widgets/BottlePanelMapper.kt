/*
 * Builds a full bottle panel for a bound baby with access, from the latest bottle trace and
 * today's bottle count. BottlePanelFlatMap uses it as the combine transform.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.traces.TraceEntity

internal class BottlePanelMapper(
    val binding: String,
    val baby: BabyEntity
) : suspend (TraceEntity?, Int) -> BottlePanelData {
    override suspend fun invoke(latest: TraceEntity?, todayCount: Int): BottlePanelData {
        // A null latest trace leaves id and time null and is still passed to decodeBottleSafe,
        // while todayCount passes through unchanged.
        return BottlePanelData(
            true,
            binding,
            baby.nickName,
            true,
            latest?.id?.toString(),
            latest?.time,
            decodeBottleSafe(latest),
            todayCount
        )
    }
}
