/*
 * Turns each emitted list of food traces into one flat list, pairing every string from mealFoods
 * with its trace's time.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.coroutines.flow.FlowCollector

class FoodMealsCollector(private val collector: FlowCollector<List<Pair<String, Long>>>) : FlowCollector<List<TraceEntity>> {
    /**
     * The cast throws ClassCastException if a trace in the list does not decode to food data.
     */
    override suspend fun emit(value: List<TraceEntity>) = collector.emit(value.flatMap { entity ->
        (RecordDataCodec.decode(entity.type, entity.recordData) as FoodRecordData).mealFoods().map { it to entity.time }
    })
}
