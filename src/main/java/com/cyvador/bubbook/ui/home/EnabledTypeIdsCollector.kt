/*
 * Converts each list of custom record types to the string forms of their ids, keeping order, and
 * forwards that list.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import kotlinx.coroutines.flow.FlowCollector

public class EnabledTypeIdsCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<List<CustomRecordTypeEntity>> {
    override suspend fun emit(value: List<CustomRecordTypeEntity>) {
        collector.emit(value.map { it.id.toString() })
    }
}
