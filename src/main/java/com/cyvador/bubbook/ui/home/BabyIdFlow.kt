/*
 * Maps a stream of babies to their ids, wrapping each downstream collector in a BabyIdCollector
 * whenever the flow is collected.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BabyIdFlow(private val flow: Flow<BabyEntity?>) : Flow<UUID?> {
    override suspend fun collect(collector: FlowCollector<UUID?>) {
        flow.collect(BabyIdCollector(collector))
    }
}
