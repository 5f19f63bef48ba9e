/*
 * Wraps a trace-list flow so that every collection runs the source through FoodMealsCollector and
 * emits flattened string and time pairs.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FoodMealsFlow(private val source: Flow<List<TraceEntity>>) : Flow<List<Pair<String, Long>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<String, Long>>>) = source.collect(FoodMealsCollector(collector))
}
