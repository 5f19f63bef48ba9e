/*
 * Forwards each emitted baby to the wrapped collector as its id, or null when no baby is present.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

public class BabyIdCollector(private val collector: FlowCollector<UUID?>) : FlowCollector<BabyEntity?> {
    override suspend fun emit(value: BabyEntity?) {
        collector.emit(value?.id)
    }
}
