/*
 * Exposes custom record types as lists of id strings by wrapping each downstream collector in an
 * EnabledTypeIdsCollector on collection.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class EnabledTypeIdsFlow(
    private val flow: Flow<List<CustomRecordTypeEntity>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(EnabledTypeIdsCollector(collector))
    }
}
